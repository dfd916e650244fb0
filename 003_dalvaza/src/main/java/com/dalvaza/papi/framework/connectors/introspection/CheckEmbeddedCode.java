package com.dalvaza.papi.framework.connectors.introspection;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;

/**
 * Check for validity of an embedded code for a connector configuration property
 *
 */
public class CheckEmbeddedCode implements IntrospectionQuery {
  /**
   * Result of compiling an embedded code snippet; the no-arg constructor means success, the
   * five-argument one means a failure.
   */
  public static class CompilationResult implements CVComponentConfig {
    /**
     * The line of code where error occurred, if any
     */
    public String sourceLine;

    /**
     * The line number in the source code
     */
    public int lineNumber;

    /**
     * The column where compilation starts
     */
    public int startColumn;

    /**
     * The column where compilation ends
     */
    public int endColumn;

    /**
     * The error message returned by the compiler
     */
    public String errorMessage;

    /**
     * Were we able to compile, does it work ?
     */
    @IsMandatory(false)
    public void setOk(boolean ok) { this.ok = ok; }
    /**
     * There is a setter and isOk but no public field, unlike the other properties.
     */
    private boolean ok;

    /**
     * Success state: no source line, zero positions, no message, ok true.
     */
    public CompilationResult() {
      this.sourceLine = null;
      this.lineNumber = 0;
      this.startColumn = 0;
      this.endColumn = 0;
      this.errorMessage = null;
      this.ok = true;
    }

    /**
     * Failure state: stores where and why compilation failed and forces ok to false, whatever the
     * positions hold.
     */
    public CompilationResult(String sourceLine, int lineNumber,
        int startColumn, int endColumn, String errorMessage)
    {
      this.sourceLine = sourceLine;
      this.lineNumber = lineNumber;
      this.startColumn = startColumn;
      this.endColumn = endColumn;
      this.errorMessage = errorMessage;
      this.ok = false;
    }

    public boolean isOk() { return ok; }

    public String getSourceLine() { return sourceLine; }
    @IsMandatory(false)
    public void setSourceLine(String sourceLine) { this.sourceLine = sourceLine; }

    public int getLineNumber() { return lineNumber; }
    @IsMandatory(false)
    public void setLineNumber(int lineNumber) { this.lineNumber = lineNumber; }

    public int getStartColumn() { return startColumn; }
    @IsMandatory(false)
    public void setStartColumn(int startColumn) { this.startColumn = startColumn; }

    public int getEndColumn() { return endColumn; }
    @IsMandatory(false)
    public void setEndColumn(int endColumn) { this.endColumn = endColumn; }

    public String getErrorMessage() { return errorMessage; }
    @IsMandatory(false)
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
  }

  public String getConfigKey() { return configKey; }
  public void setConfigKey(String configKey) { this.configKey = configKey; }
  /**
   * Key of the configuration property whose embedded code is checked; null until set.
   */
  private String configKey = null;
}
