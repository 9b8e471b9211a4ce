package com.fenvinex.app

/** The kinds of round icon the app draws. */
enum class RoundIcon { CAST, VIEW, FILES }
