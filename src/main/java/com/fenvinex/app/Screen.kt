package com.fenvinex.app

/** Screens the app navigates between. */
private enum class Screen { HOME, BOARD, CAST, VIEW, SEND, LICENSES }
