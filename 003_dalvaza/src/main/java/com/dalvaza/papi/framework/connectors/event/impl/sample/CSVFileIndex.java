/*
 * Records how far the sample CSV connector has read, as a JAXB-annotated, serializable bean: the
 * relative path and number of the last emitted line, plus the relative paths of files read to
 * their end. SampleCSVConnector updates it as lines are emitted and files finish. On a restart it
 * uses the bean to skip finished files and to reposition inside the interrupted one.
 */
package com.dalvaza.papi.framework.connectors.event.impl.sample;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CSVFileIndex implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Line number, counted from 1, of the last emitted line; hasNext resets it to 0 when a file is
	 * finished.
	 */
	@XmlElement
	private int lineIndex;
	@XmlElement
	private String relativeFilePath;
	
	@XmlElement
	private List<String> alreadyReadRelativePaths = Lists.newArrayList();
	
	public int getLineIndex() {
		return lineIndex;
	}
	
	public void setLineIndex(int lineIndex) {
		this.lineIndex = lineIndex;
	}
	
	public String getRelativeFilePath() {
		return relativeFilePath;
	}
	
	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}
	
	public List<String> getAlreadyReadRelativePaths() {
		return alreadyReadRelativePaths;
	}
	
	public void setAlreadyReadRelativePaths(List<String> alreadyReadRelativePaths) {
		this.alreadyReadRelativePaths = alreadyReadRelativePaths;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("[FilePath::")
					.append(relativeFilePath)
					.append("], [LineIndex::")
					.append(lineIndex)
					.append("], [[AlreadyReadPaths::")
					.append(alreadyReadRelativePaths)
					.append("]]")
					.toString();
	}
}
