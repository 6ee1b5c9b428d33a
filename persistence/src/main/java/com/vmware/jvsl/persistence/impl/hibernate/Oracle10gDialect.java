/*
 * Oracle 10g dialect that maps NVARCHAR columns to nvarchar2 with the requested length.
 */
package com.vmware.jvsl.persistence.impl.hibernate;

import java.sql.Types;

public class Oracle10gDialect extends org.hibernate.dialect.Oracle10gDialect {

    public Oracle10gDialect() {
        super();
        registerColumnType(Types.NVARCHAR, "nvarchar2($l)");
    }

}
