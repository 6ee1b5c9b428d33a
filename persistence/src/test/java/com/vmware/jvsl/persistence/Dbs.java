package com.vmware.jvsl.persistence;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.jvsl.persistence.impl.EmbeddedDerby;
import com.vmware.jvsl.persistence.impl.Hibernate;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Opens the test unit on embedded Derby or on the PostgreSQL named by PERSISTENCE_PG_URL,
 * PERSISTENCE_PG_USER and PERSISTENCE_PG_PASSWORD (.ci/run starts one). Outside CI the PostgreSQL
 * cases are skipped when PERSISTENCE_PG_URL is not set; in CI they fail.
 */
final class Dbs {
   static final String UNIT = "test";
   static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

   static DatabaseService open(String kind) throws Exception {
      DatabaseService db;
      if (kind.equals("derby")) {
         db = new EmbeddedDerby(UNIT, "jobs");
      } else {
         String url = System.getenv("PERSISTENCE_PG_URL");
         assumeTrue(url != null || System.getenv("CI") != null, "PERSISTENCE_PG_URL is not set");
         db = new Hibernate(UNIT, "pgsql", url, System.getenv("PERSISTENCE_PG_USER"), System.getenv("PERSISTENCE_PG_PASSWORD"));
      }
      ((InitializingBean) db).afterPropertiesSet();
      return db;
   }

   static void close(DatabaseService db) throws Exception {
      if (db != null) {
         ((DisposableBean) db).destroy();
      }
   }
}
