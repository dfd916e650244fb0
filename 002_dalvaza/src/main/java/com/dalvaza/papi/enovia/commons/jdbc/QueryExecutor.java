/*
 * Runs each SQL statement from queries.txt over one JDBC connection and writes each result set to
 * its own numbered text file. main loads the connection settings from queryExecutorConfig.xml
 * through JAXBUtils, or writes a template there and stops. It then registers the driver, reads the
 * statements with getQueries and opens the connection. Statements run in file order, and value
 * turns each column into text for a pipe-separated line. Setup, query and file-open failures go
 * through usage, which prints the message and ends the JVM, so no later step runs after one.
 */
package com.dalvaza.papi.enovia.commons.jdbc;

import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;

/**
 * Executes a set of queries against the configured JDBC connection and write
 * the results into files.
 * 
 */
public class QueryExecutor {
   public static void main(final String[] args) {
      File configFile = new File("queryExecutorConfig.xml");
      // On first run a template config with sample driver, URL and credentials is written, and the
      // run then stops so the file can be filled in before anything connects.
      if (!configFile.exists()) {
         QueryExecutorConfig config = new QueryExecutorConfig();
         config.setDriverClass("com.mysql.jdbc.Driver");
         config.setJdbcUrl("jdbc:mysql://db.example:3306/3dswymR418?zeroDateTimeBehavior=convertToNull&ENOVIA_USER=app_user&ENOVIA_PASSWORD=<password>");
         config.setUser("db_user");
         config.setPassword("<password>");
         try {
            JAXBUtils.marshal(config, configFile, true);
         } catch (JAXBException e) {
            usage("Failed to marshall config", e);
         } catch (IOException e) {
            usage("Failed to marshall config", e);
         }
         // Reached even after a successful marshal, so a missing config file always ends the run
         // here.
         usage("Please fill config file");
      }

      QueryExecutorConfig queryExecutorConfig = null;
      try {
         // usage exits on either exception, so the steps below only run after unmarshal has
         // returned without throwing.
         queryExecutorConfig = JAXBUtils.unmarshal(QueryExecutorConfig.class, configFile);
      } catch (JAXBException e) {
         usage("Failed to load config file '" + configFile + "'", e);
      } catch (IOException e) {
         usage("Failed to load config file '" + configFile + "'", e);
      }
      // Register Driver
      try {
         // Loading the class runs its static initializer, which is where JDBC drivers register
         // themselves with DriverManager; the created instance is not kept.
         Class.forName(queryExecutorConfig.getDriverClass()).newInstance();
      } catch (InstantiationException e) {
         usage("Failed to load driver class '" + queryExecutorConfig.getDriverClass() + "'", e);
      } catch (IllegalAccessException e) {
         usage("Failed to load driver class '" + queryExecutorConfig.getDriverClass() + "'", e);
      } catch (ClassNotFoundException e) {
         usage("Failed to load driver class '" + queryExecutorConfig.getDriverClass() + "'", e);
      }
      // Credentials reach the driver as the standard user and password connection properties
      // rather than as getConnection arguments.
      Properties connectionProperties = new Properties();
      connectionProperties.setProperty("user", queryExecutorConfig.getUser());
      connectionProperties.setProperty("password", queryExecutorConfig.getPassword());

      File queryFile = new File("queries.txt");
      if (!queryFile.exists()) {
         usage("Missing query file '" + queryFile + "'");
         return;
      }
      List<String> queries = getQueries(queryFile);

      Connection connection = null;
      Statement stm = null;
      ResultSet rs = null;
      try {
         connection = DriverManager.getConnection(queryExecutorConfig.getJdbcUrl(), connectionProperties);
      } catch (SQLException e) {
         usage("Failed to load JDBC connection with url '" + queryExecutorConfig.getJdbcUrl() + "'", e);
         return;
      }
      try {
         // A SQLException in any statement reaches usage and exits, so later statements are not
         // run and their files are not created.
         for (int i = 0; i < queries.size(); i++) {
            String query = queries.get(i);
            try {
               // Index i maps to output(i+1).txt: the first statement writes output1.txt and the
               // third writes output3.txt, overwriting any earlier file of that name.
               File queryOutputFile = new File("output" + (i + 1) + ".txt");
               FileOutputStream queryOutputStream = null;
               try {
                  queryOutputStream = new FileOutputStream(queryOutputFile);
               } catch (FileNotFoundException e) {
                  usage("Failed to open file '" + queryOutputFile + "'");
                  return;
               }
               stm = connection.createStatement();

               // starts at 1 so that the reported count includes the header line
               int lineCount = 1;
               System.out.println("Executing query '" + queries.get(i) + "'");
               // execute returns true only when the first result is a ResultSet; for an update or
               // DDL statement nothing is written and the new file stays empty.
               if (stm.execute(query)) {
                  rs = stm.getResultSet();
                  ResultSetMetaData rsmd = rs.getMetaData();
                  List<String> fields = Lists.newArrayList();
                  // JDBC column indexes run from 1 to getColumnCount inclusive; getColumnLabel
                  // gives the alias set with AS when there is one.
                  for (int c = 1; c <= rsmd.getColumnCount(); c++) {
                     System.out.println("Getting column name '" + c + "' (" + query + ")");
                     fields.add(rsmd.getColumnLabel(c));
                  }
                  // Header line: labels joined by '|', so columns ID and NAME give ID|NAME.
                  StringBuilder sb = new StringBuilder(Joiner.on("|").join(fields)).append("\n");
                  while (rs.next()) {
                     for (int c = 1; c <= rsmd.getColumnCount(); c++) {
                        // Each value is wrapped in single quotes and separated by '|', so a row
                        // holding 1 and abc becomes '1'|'abc'.
                        sb.append("'").append(value(rs, rsmd, c)).append("'");
                        if (c < rsmd.getColumnCount()) {
                           sb.append("|");
                        }
                     }
                     sb.append("\n");
                     // lineCount starts at 1 and is raised after each row, so this message and the
                     // 10-row flush below are checked before the count is raised. The first flush
                     // happens after row 10, when lineCount is 10.
                     if (lineCount % 100 == 0) System.out.println("100 lines written to file '" + queryOutputFile + "'");
                     // Writing and resetting the buffer every 10 rows keeps memory bounded on
                     // large results; the header goes out with the first batch.
                     if (lineCount % 10 == 0) {
                        try {
                           // getBytes encodes with the platform default charset.
                           queryOutputStream.write(sb.toString().getBytes());
                        } catch (IOException e) {
                           System.err.println("Failed to write into file '" + queryOutputFile + "'");
                           e.printStackTrace();
                        }
                        sb = new StringBuilder();
                     }
                     lineCount++;
                  }
                  // Writes what is left after the last batch: with 25 rows, batches go out after
                  // rows 10 and 20 and rows 21 to 25 are written here; with no rows, only the
                  // header is written.
                  if (sb.length() > 0) {
                     try {
                        queryOutputStream.write(sb.toString().getBytes());
                     } catch (IOException e) {
                        System.err.println("Failed to write into file '" + queryOutputFile + "'");
                        e.printStackTrace();
                     }
                  }
                  // lineCount ends at rows + 1, so 25 rows report 26 lines.
                  System.out.println(lineCount + " lines written to file '" + queryOutputFile + "'");
                  try {
                     queryOutputStream.close();
                  } catch (IOException e) {
                  }
               }
            } catch (SQLException e) {
               usage("Failed to execute query '" + query + "'", e);
            }
         }

      } finally {
         if (stm != null) {
            try {
               stm.close();
            } catch (SQLException e) {
            }
         }
         if (rs != null) {
            try {
               rs.close();
            } catch (SQLException e) {
            }
         }
         try {
            connection.close();
         } catch (SQLException e) {
         }
      }

   }

   private static void usage(final String message) {
      usage(message, null);
   }

   /**
    * Prints the optional message, a fixed usage line, and the throwable's message and stack trace
    * on stderr, then ends the JVM with status -1, so callers never continue after it.
    */
   private static void usage(final String message, final Throwable t) {
      if (StringUtils.isNotEmpty(message)) {
         System.err.println("Bad command usage : " + message);
      }
      System.err.println("Usage QueryExecutor <QUERY>");
      if (t != null) {
         System.err.println(t.getMessage());
         t.printStackTrace();
      }
      System.exit(-1);
   }

   /**
    * Chooses a getter by the column's JDBC type and returns text; a NULL from a CLOB, DATE,
    * VARCHAR or object column becomes an empty string.
    */
   private static String value(final ResultSet rs, final ResultSetMetaData rsmd, final int columnIndex) throws SQLException {
      switch (rsmd.getColumnType(columnIndex)) {
         case Types.CLOB:
            Clob clob = rs.getClob(columnIndex);
            // Clob positions start at 1, so this reads the whole value; the length is narrowed to
            // int.
            return clob != null ? clob.getSubString(1, (int) clob.length()) : "";
         case Types.DATE:
            return rs.getDate(columnIndex) != null ? rs.getDate(columnIndex).toString() + "" : "";
         case Types.DOUBLE:
            // Primitive getters return 0 for SQL NULL, so a NULL DOUBLE prints 0.0 and a NULL
            // INTEGER prints 0.
            return rs.getDouble(columnIndex) + "";
         case Types.INTEGER:
            return rs.getInt(columnIndex) + "";
         case Types.VARCHAR:
            return rs.getString(columnIndex) != null ? rs.getString(columnIndex) : "";
         case Types.JAVA_OBJECT:
            return rs.getObject(columnIndex) != null ? rs.getObject(columnIndex).toString() : "";
         // Any other type, such as BIGINT or TIMESTAMP, goes through getObject and its toString.
         default:
            return rs.getObject(columnIndex) != null ? rs.getObject(columnIndex).toString() : "";
      }
   }

   /**
    * Splits the file into statements: lines are joined with newlines until one ends with ';',
    * which stays part of the statement. For lines SELECT a, FROM t; and SELECT 1 the result is two
    * statements, the first being the first two lines joined by a newline.
    */
   private static final List<String> getQueries(final File queryFile) {
      List<String> queries = Lists.newArrayList();
      FileInputStream fis = null;
      try {
         fis = new FileInputStream(queryFile);
      } catch (FileNotFoundException e) {
         usage("Cannot open query file '" + queryFile + "'");
         return Collections.emptyList();
      }
      InputStreamReader isr = null;
      BufferedReader br = null;
      try {
         isr = new InputStreamReader(fis);
         br = new BufferedReader(isr);
         String line = null;
         StringBuilder query = new StringBuilder();
         while ((line = br.readLine()) != null) {
            // A newline is added only between lines of the same statement, so blank lines between
            // statements add nothing.
            if (query.length() > 0) {
               query.append("\n");
            }
            query.append(line);
            // endsWith is null-safe and exact: a line ending in ';' followed by a space does not
            // close the statement.
            if (StringUtils.endsWith(line, ";")) {
               queries.add(query.toString());
               query = new StringBuilder();
            }
         }
         // Text after the last ';' still becomes a final statement.
         if (query.length() > 0) {
            queries.add(query.toString());
         }
      } catch (IOException e) {
         usage("Failed to load queries from file '" + queryFile + "'", e);
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (IOException e) {
            }
         }
         if (isr != null) {
            try {
               isr.close();
            } catch (IOException e) {
            }
         }
         try {
            fis.close();
         } catch (IOException e) {
         }
      }
      return queries;
   }
}
