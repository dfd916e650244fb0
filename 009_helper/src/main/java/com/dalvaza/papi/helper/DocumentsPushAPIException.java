/*
 * Collects failed documents with their errors in two lists that add keeps index-aligned.
 * getMessage prints the base message, then one line per failure with the document URI and its
 * error.
 */
package com.dalvaza.papi.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors of a document list operation, one per document that failed.
 */
public class DocumentsPushAPIException extends PushAPIException
{
    private static final long serialVersionUID = 1L;

    /**
     * Same length as errors; document i failed with errors.get(i).
     */
    protected final List<Document> documents = new ArrayList<Document>();
    protected final List<Exception> errors = new ArrayList<Exception>();

    public DocumentsPushAPIException(String message)
    {
        super(message);
    }

    public void add(Document document, Exception error)
    {
        add(document, error, true);
    }

    /** Records the failure of one document; fillStack refreshes this exception's stack trace. */
    public void add(Document document, Exception error, boolean fillStack)
    {
        documents.add(document);
        errors.add(error);
        // Moves the stack trace to the current call; passing false skips that cost when many
        // failures are added.
        if (fillStack)
            fillInStackTrace();
    }

    public int size()
    {
        return documents.size();
    }

    public List<Document> getDocuments()
    {
        return documents;
    }

    public List<Exception> getErrors()
    {
        return errors;
    }

    @Override
    public String getMessage()
    {
        StringBuilder sb = new StringBuilder(super.getMessage());
        for (int i = 0; i < documents.size(); i++) {
            // A null document prints as null instead of failing.
            sb.append("\n  ").append(documents.get(i) == null ? null : documents.get(i).getUri())
              .append(": ").append(errors.get(i));
        }
        return sb.toString();
    }
}
