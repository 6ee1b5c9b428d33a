package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.JvslException;

/**
 * Exception that signals invalid (malformed) host name.
 */
public class InvalidHostArgument extends JvslException {}
