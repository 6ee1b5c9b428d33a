package com.vmware.jvsl.sessions.net.impl.vmomiversion;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root element wrapping the list of namespaces.
 */
@XmlRootElement(name = "namespaces")
@XmlAccessorType(XmlAccessType.FIELD)
public class VmomiNamespaces {
    /**
     * list of namespaces
     */
    @XmlElement(name = "namespace")
    public List<VmomiNamespace> namespaces;
}
