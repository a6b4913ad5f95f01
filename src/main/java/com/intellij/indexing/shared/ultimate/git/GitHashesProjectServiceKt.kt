package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.diagnostic.Logger

/**
 * This package-wide logger uses the GitHashesServiceBase category.
 */
internal val LOG = Logger.getInstance(GitHashesServiceBase::class.java)
