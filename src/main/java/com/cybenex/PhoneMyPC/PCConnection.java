/*
 * Declares an empty public class with no fields or methods.
 */
package com.cybenex.PhoneMyPC;

public class PCConnection
{
}
