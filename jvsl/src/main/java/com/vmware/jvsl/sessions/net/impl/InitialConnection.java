/*
 * Empty class with no state or behaviour.
 */
package com.vmware.jvsl.sessions.net.impl;

public class InitialConnection {

}
