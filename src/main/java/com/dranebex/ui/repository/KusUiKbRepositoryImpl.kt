package com.dranebex.ui.repository

/**
 * The knowledge-base state, kept in memory.
 */
internal class KusUiKbRepositoryImpl : KusUiKbRepository
