package com.dranebex.ui.repository

/**
 * The knowledge-base state the chat screen keeps: the articles it deflected to.
 */
internal interface KusUiKbRepository
