/*
 * Defines an enum with exactly two constants, CAST and VIEW, and no other members.
 */
package com.fenvinex.app

enum class Purpose { CAST, VIEW }
