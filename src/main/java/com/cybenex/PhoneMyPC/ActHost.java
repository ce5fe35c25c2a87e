package com.cybenex.PhoneMyPC;

/**
 * The base of the feature screens that run while connected to a PC. It adds nothing to Act, whose
 * keep-alive timer and current context they rely on.
 */
public class ActHost extends Act
{
}
