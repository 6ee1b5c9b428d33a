package com.vmware.jvsl.sessions.net.impl.vmomiversion;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Namespace data. It specifies the current and possible prior versions of the
 * namespace. Object that maps to the xml:
 *
 * <pre>
 * {@code
 * <namespace>
 *    <name>...</name>
 *    <version>...</version>
 *    <priorVersions>
 *       <version>...</version>
 *    </priorVersions>
 * </namespace>
 * }
 * </pre>
 */
@XmlRootElement(name = "namespace")
@XmlAccessorType(XmlAccessType.FIELD)
public class VmomiNamespace {
    /**
     * Namespace name.
     */
    @XmlElement(name = "name", required = true)
    public String            name;

    /**
     * The required current version.
     */
    @XmlElement(name = "version", required = true)
    public String            version;

    /**
     * Optional list of prior versions.
     */
    @XmlElementWrapper(name = "priorVersions")
    @XmlElement(name = "version")
    public List<String>      priorVersions;
}
