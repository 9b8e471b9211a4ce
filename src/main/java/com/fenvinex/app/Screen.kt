package com.fenvinex.app

/** Screens the app navigates between. */
internal enum class Screen { HOME, BOARD, CAST, VIEW, SEND, LICENSES }
