package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

/**
 * publicUrl transformations config.
 *
 */
public class PublicUrlTransformationConfig {
    
	/**
	 * Wraps the enum so the mode can travel as text: the annotation declares none, slash and
	 * antislash, valueOf parses exactly those strings, and toString returns them, so a mode
	 * round-trips through its string form.
	 */
	@BeeKeyValueType("enum:none,slash,antislash")
    public static class SeparatorMode {
    	public enum SeparatorModeEnum {
    		MODE_NONE,
    		MODE_SLASH,
    		MODE_ANTISLASH
    	};
    	
    	protected SeparatorModeEnum mode;

    	/**
    	 * Its own default is none, which differs from the slash default chosen by the outer
    	 * constructor.
    	 */
    	public SeparatorMode() {
    		mode = SeparatorModeEnum.MODE_NONE;
    	}
    	
    	public SeparatorMode(SeparatorModeEnum mode) {
    		this.mode = mode;
    	}

    	public boolean isSlash() {
    		return mode == SeparatorModeEnum.MODE_SLASH;
    	}

    	public boolean isAntislash() {
    		return mode == SeparatorModeEnum.MODE_ANTISLASH;
    	}
    	
    	
    	/**
    	 * Matching is exact and case-sensitive: "Slash", "" or null all throw
    	 * IllegalArgumentException, because "none".equals(null) is false and every branch is
    	 * missed.
    	 */
    	public static SeparatorMode valueOf(String s) throws IllegalArgumentException {
    		if ("none".equals(s)) {
    			return new SeparatorMode(SeparatorModeEnum.MODE_NONE);
    		} else if ("slash".equals(s)) {
    			return new SeparatorMode(SeparatorModeEnum.MODE_SLASH);
    		} else if ("antislash".equals(s)) {
    			return new SeparatorMode(SeparatorModeEnum.MODE_ANTISLASH);
    		} else {
    			throw new IllegalArgumentException("invalid mode: " + s);
    		}
    	}
    	
    	@Override
    	public String toString() {
    		switch (mode) {
    		case MODE_NONE:
    			return "none";
    		case MODE_SLASH:
    			return "slash";
    		case MODE_ANTISLASH:
    			return "antislash";
        	default:
        		return null;
    		}
    	}
    };
    

    /**
     * Off by default, so the remaining settings have no effect until Enable is set.
     */
    protected boolean enabled = false;
    protected String prefix = "file:///";
    protected String suffix = "";
    protected SeparatorMode mode;
    protected boolean urlEscape = false;
    protected boolean includeRoot = true;

    
    public PublicUrlTransformationConfig() {
    	// The default is slash, so backslashes are converted to slashes unless another mode is
    	// configured.
    	mode = new SeparatorMode(SeparatorMode.SeparatorModeEnum.MODE_SLASH);
    }

    @PropertyLabel("Enable")
    @PropertyDescription("Enables generation a publicUrl meta-data (the global URL of the file that end-users can access)")
    @IsMandatory(false)
    public void setEnabled(BooleanChecked enabled) {
        // The argument must be non-null, because booleanValue is called on it; the same holds for
        // the other BooleanChecked setters.
        this.enabled = enabled.booleanValue();
    }
    public boolean getEnabled() {
        return enabled;
    }
    
    @PropertyLabel("prefix")
    @PropertyDescription("PublicUrl prefix (before the filename)")
    @IsMandatory(false)
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    public String getPrefix() {
        return prefix;
    }
    
    @PropertyLabel("suffix")
    @PropertyDescription("PublicUrl suffix (after the filename)")
    @IsMandatory(false)
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
    public String getSuffix() {
        return suffix;
    }

    @PropertyLabel("Separator mode")
    @PropertyDescription("Separator mode (slash to convert antislashes to slashes, antislash to convert slashes to antislashes, none to keep as is)")
    @IsMandatory(false)
    public void setSeparatorMode(SeparatorMode mode) throws IllegalArgumentException {
        this.mode = mode;
    }
    public SeparatorMode getSeparatorMode() {
        return mode;
    }
    

    
    @PropertyLabel("URL-escape path")
    @PropertyDescription("URL-escape the path part (using URL-encoding)")
    @IsMandatory(false)
    public void setUrlEscape(BooleanChecked urlEscape) {
        this.urlEscape = urlEscape.booleanValue();
    }
    public boolean getUrlEscape() {
        return urlEscape;
    }

    @PropertyLabel("Include root path")
    @PropertyDescription("Includes root path in filename (if false, only uses the lead path)")
    @IsMandatory(false)
    public void setIncludeRootPath(BooleanChecked includeRoot) {
        this.includeRoot = includeRoot.booleanValue();
    }
    public boolean getIncludeRootPath() {
        return includeRoot;
    }

    /**
     * Property names in listed order; SeparatorMode and IncludeRootPath follow the accessor names,
     * not the field names mode and includeRoot.
     */
    public static String[] getMethods() {
        return new String[] {"Enabled", "Prefix", "Suffix", "SeparatorMode", "IncludeRootPath", "UrlEscape"};
    }
}
