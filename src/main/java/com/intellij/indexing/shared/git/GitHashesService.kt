/*
 * Shared logger for the package, named after the wrapper class.
 */
package com.intellij.indexing.shared.git

import com.intellij.openapi.diagnostic.logger

internal val LOG = logger<GitHashesProjectServiceWrapper>()
