/*
 * Holds no fields or methods; OnPCAddedListener.OnPCAdded receives instances of it.
 */
package com.cybenex.PhoneMyPC;

public class PCInfo
{
}
