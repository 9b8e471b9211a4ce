package com.fenvinex.protocol

/**
 * The platform-specific half of remote input: turns a [InputEvent] into whatever
 * the OS understands.
 */
interface InputInjector {
    /** True when injection can currently succeed. */
    val available: Boolean

    /**
     * Decoded events carry unchecked action values, so implementations may see values outside
     * InputAction.
     */
    fun inject(event: InputEvent)

    /**
     * Names of [InputExtra] capabilities this injector supports.
     */
    val extras: List<String> get() = emptyList()

    /**
     * Release any button or pointer this injector may still have down.
     */
    fun reset()
}
