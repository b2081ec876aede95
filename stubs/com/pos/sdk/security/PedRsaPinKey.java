package com.pos.sdk.security;

/**
 * Stand-in for the POS SDK's card RSA PIN key holder, which the kernel fills for an enciphered
 * offline PIN.
 */
public class PedRsaPinKey {

    public PedRsaPinKey() {
    }
}
