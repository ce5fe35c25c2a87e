/*
 * Declares an empty class with no fields or methods.
 */
package com.cybenex.PhoneMyPC;

public class ServerCollection
{
	
}
