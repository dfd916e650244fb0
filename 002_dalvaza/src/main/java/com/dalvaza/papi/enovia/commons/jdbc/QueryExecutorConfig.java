/*
 * JAXB bean of the JDBC settings under the queryExecutorConfig root element. With field access,
 * JAXB binds the four private fields directly as elements named after them, such as driverClass,
 * so the getters and setters serve other code, and renaming a field changes the XML.
 */
package com.dalvaza.papi.enovia.commons.jdbc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JDBC connection settings of {@link QueryExecutor}, read from and written to queryExecutorConfig.xml.
 */
@XmlRootElement(name = "queryExecutorConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryExecutorConfig {
   private String driverClass;
   private String jdbcUrl;
   private String user;
   private String password;

   public String getDriverClass() {
      return driverClass;
   }

   public void setDriverClass(final String driverClass) {
      this.driverClass = driverClass;
   }

   public String getJdbcUrl() {
      return jdbcUrl;
   }

   public void setJdbcUrl(final String jdbcUrl) {
      this.jdbcUrl = jdbcUrl;
   }

   public String getUser() {
      return user;
   }

   public void setUser(final String user) {
      this.user = user;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(final String password) {
      this.password = password;
   }
}
