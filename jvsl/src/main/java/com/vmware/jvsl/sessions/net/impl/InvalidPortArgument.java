package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.JvslException;

/**
 * Exception that signals invalid host port argument.
 */
public class InvalidPortArgument extends JvslException {}
