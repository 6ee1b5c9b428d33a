/*
 * SQL Server 2005 dialect that stores both VARCHAR and NVARCHAR as Unicode nvarchar, and BIGINT as
 * numeric(19,0).
 */
package com.vmware.jvsl.persistence.impl.hibernate;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2005Dialect;

public class SQLServerDialect extends SQLServer2005Dialect {

    private static final int MAX_LENGTH = 8000;

    public SQLServerDialect() {
        super();
        registerColumnType(Types.NVARCHAR, "nvarchar(MAX)");
        // Lengths up to 8000 take this sized form, so 255 gives nvarchar(255); longer or unsized
        // columns fall back to nvarchar(MAX).
        registerColumnType(Types.NVARCHAR, MAX_LENGTH, "nvarchar($l)");
        registerColumnType(Types.VARCHAR, "nvarchar(MAX)");
        registerColumnType(Types.VARCHAR, MAX_LENGTH, "nvarchar($l)");
        registerColumnType(Types.BIGINT, "numeric(19,0)");
    }

}
