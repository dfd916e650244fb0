package com.dalvaza.papi.connectors.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * FileNameFilter
 *
 */
public class FileNameFilter
  implements FileInterfaceFilter {

  /* Logger. */
  private static Logger logger = Logger.getLogger("connectors.filesystem");

  protected Pattern      pattern;
  protected boolean      doSkipLnDir;
  protected long         maxSize;
  protected boolean      acceptDirs;

  protected List<Pattern> include = new ArrayList<Pattern>();
  protected List<Pattern> exclude = new ArrayList<Pattern>();

  /**
   * Last refused by rule
   */
  protected String lastExcludedRule = null;

  /**
   * Instantiates a new file name filter.
   *
   * @param pattern   the pattern
   * @param maxSize   the max size
   * @param acceptDirs true if folder listings are accepted, false otherwise
   */
  public FileNameFilter(Pattern pattern, long maxSize, boolean acceptDirs) {
    this.pattern    = pattern;
    this.maxSize    = maxSize;
    this.acceptDirs = acceptDirs;
  }

  /**
   * Filter using the file name.
   *
   * @param file the file
   *
   * @return true, if it succeeds
   */
  protected boolean acceptExtension(FileInterface file) throws IOException {
    String absolutePath = file.getAbsolutePath();
    // Directories bypass the name pattern so the crawl can still descend into them.
    if(!file.isDirectory() && !this.pattern.matcher(absolutePath).matches()) {
      logger.debug("Filtered: " + absolutePath);
      return false;
    }
    // Only set on non-Windows systems where the attributes API is present.
    if(doSkipLnDir) {
      if(file.isDirectory() && file.isLink()) {
        logger.warn("Skipping directory link: " + absolutePath);
        return false;
      }
      if(file.isLink()) {
        logger.debug("Seen link: " + absolutePath + (file.exists() ? " [exists]" : " [DOES NOT exist]"));

      }
    }
    return true;
  }

  /**
   * Accept.
   *
   * @param fileInterface the file interface to check
   *
   * @return true, if it is accepted
   */
  @Override
  public boolean accept(FileInterface fileInterface) throws IOException {
    // Computed before the exclude rules so the refusal log can say which check failed.
    boolean extensionAccept = this.acceptExtension(fileInterface);

    boolean isDirectory = fileInterface.isDirectory();
    String  fileType = (isDirectory ? "Directory" : "File");

    String absolutePath = fileInterface.getAbsolutePath();
    // A trailing separator lets rules such as "/tmp/" match a directory itself as well as its
    // contents.
    String filename = (!isDirectory ? absolutePath : absolutePath + File.separator);

    boolean accept = extensionAccept && !excludeRule(filename);
    if(accept) {
      if(isDirectory && !this.acceptDirs) {
        logger.trace(fileType + " refused (dir): " + absolutePath);
      } else {
        // Directories count as size 0, so they never fail the size limit.
        long size = !isDirectory ? fileInterface.length() : 0;
        // A maxSize of zero or less disables the size limit.
        if(this.maxSize <= 0 || size <= this.maxSize) {
          logger.trace(fileType + " accepted: " + absolutePath);
          return true;
        }
        logger.trace(fileType + " refused (size " + Long.toString(size) + " > " + Long.toString(this.maxSize) + "): " + absolutePath);
      }
    }
    else {
      if (!extensionAccept) {
        logger.trace(fileType + " refused (extension match): " + absolutePath);
      }
      else {
        String rule = getLastExcludedRule();
        logger.trace(fileType + " refused (filtered by \"" + ((rule != null) ? rule : "???") + "\"): " + filename);
      }
    }
    return false;
  }

  /**
   * Checks if is attributes api available.
   *
   * @return true, if is available
   */
  public static boolean isAttributesAPIAvailable() {
    try {
      Class.forName("com.dalvaza.ostools.FileAttributes");
      return true;
    } catch(Exception e) {
      return false;
    }
  }

  /**
   * Add a filter which refuse links (symbolic or junctions) directories.
   */
  public void skipDirectorySymbolicLinks() {
    // Windows never turns this on; elsewhere it also needs the attributes class.
    if(System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) {
      if(isAttributesAPIAvailable()) {
        doSkipLnDir = true;
      } else {
        logger.warn("file attributes support is not available");
      }
    }
  }

  protected Pattern getRule(String rule, boolean isRegexp) {
    if(isRegexp) {
      return Pattern.compile(rule, Pattern.CASE_INSENSITIVE);
    } else {
      // Plain rules are quoted, so they match as literal substrings, case-insensitively.
      return Pattern.compile(Pattern.quote(rule), Pattern.CASE_INSENSITIVE);
    }
  }

  /**
   * Add a filter that exclude matching items.
   *
   * @param pat The pattern that will match items to ignore
   */
  public void addExcludeRule(Pattern pat) {
    exclude.add(pat);
  }

  /**
   * Add a filter that exclude matching items.
   *
   * @param rule Rule to match items to ignore
   * @param isRegexp is the rule a Regular Expression?
   */
  public void addExcludeRule(String rule, boolean isRegexp) {
    this.addExcludeRule(this.getRule(rule, isRegexp));
  }

  /**
   * Add a filter that include items matching only.
   *
   * @param pat The pattern that will match items to keep
   */
  public void addIncludeRule(Pattern pat) {
    include.add(pat);
  }

  /**
   * Add a filter that include items matching only.
   *
   * @param rule Rule to match items to keep
   * @param isRegexp is the rule a Regular Expression?
   */
  public void addIncludeRule(String rule, boolean isRegexp) {
    this.addIncludeRule(this.getRule(rule, isRegexp));
  }

  /**
   * Return true if the given string matches one of the rule.
   *
   * @param s  string to check
   * @return true if excluded, false otherwise
   */
  private boolean excludeRule(String s) {
    // Exclusion wins over inclusion; the first matching exclude rule is recorded for logging.
    for(Pattern pattern : exclude) {
      // find rather than matches: a rule hits anywhere in the path.
      if(pattern.matcher(s).find(0)) {
        this.lastExcludedRule = pattern.toString();
        return true;
      }
    }
    this.lastExcludedRule = null;
    // With no include rules, anything not excluded is kept.
    if(include.size() == 0) {
      return false;
    }
    for(Pattern pattern : include) {
      if(pattern.matcher(s).find(0)) {
        return false;
      }
    }

    // Include rules exist but none matched, so the item is refused with this marker.
    this.lastExcludedRule = "<no matching rule>";
    return true;
  }

  /**
   * Returns the last matched rule used to exclude a document.
   * @return The string or a null string ...
   *
   */
  private String getLastExcludedRule() {
    return this.lastExcludedRule;
  }
}
