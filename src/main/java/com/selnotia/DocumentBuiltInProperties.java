package com.selnotia;

import java.util.Date;

/**
 * The built-in properties of a document (title, author, dates, counts, ...). A getter returns
 * null, or Integer.MIN_VALUE for a number, when the property isn't set.
 */
public interface DocumentBuiltInProperties {
    String getApplicationName();
    void setApplicationName(String applicationName);
    String getAuthor();
    void setAuthor(String author);
    int getByteCount();
    void setByteCount(int byteCount);
    String getCategory();
    void setCategory(String category);
    int getCharCount();
    void setCharCount(int charCount);
    String getComments();
    void setComments(String comments);
    String getCompany();
    void setCompany(String company);
    Date getCreationDate();
    void setCreationDate(Date creationDate);
    int getEditTime();
    void setEditTime(int editTime);
    int getHiddenCount();
    void setHiddenCount(int hiddenCount);
    String getKeywords();
    void setKeywords(String keywords);
    String getLastAuthor();
    void setLastAuthor(String lastAuthor);
    Date getLastPrinted();
    void setLastPrinted(Date lastPrinted);
    Date getLastSaveDate();
    void setLastSaveDate(Date lastSaveDate);
    int getLineCount();
    void setLineCount(int lineCount);
    String getManager();
    void setManager(String manager);
    int getMultimediaClipCount();
    void setMultimediaClipCount(int multimediaClipCount);
    int getNoteCount();
    void setNoteCount(int noteCount);
    int getPageCount();
    void setPageCount(int pageCount);
    int getParagraphCount();
    void setParagraphCount(int paragraphCount);
    String getPresentationTarget();
    void setPresentationTarget(String presentationTarget);
    int getSlideCount();
    void setSlideCount(int slideCount);
    String getSubject();
    void setSubject(String subject);
    String getTemplate();
    void setTemplate(String template);
    String getTitle();
    void setTitle(String title);
    int getWordCount();
    void setWordCount(int wordCount);
}
