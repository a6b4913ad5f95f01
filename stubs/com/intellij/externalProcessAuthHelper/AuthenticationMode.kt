// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.externalProcessAuthHelper

enum class AuthenticationMode { SILENT }
