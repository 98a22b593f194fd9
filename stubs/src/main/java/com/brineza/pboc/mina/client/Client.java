// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.pboc.mina.client;

/** A plain handle: the software device needs no connection. */
public class Client {
}
