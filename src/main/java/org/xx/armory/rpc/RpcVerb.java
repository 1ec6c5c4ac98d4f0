package org.xx.armory.rpc;

/**
 * RPC verb, the HTTP method.
 *
 */
public enum RpcVerb {
    /**
     * Names match HTTP methods in upper case, so valueOf needs upper-case input.
     */
    GET, POST, PUT, DELETE, HEAD, UNKNOWN
}
