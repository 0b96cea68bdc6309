/*
 * Immutable holder for one SEARCH_ENTRY row as SearchEntryDao reads and writes it. The fields are
 * package-private so the DAO reads them directly on insert, while getters serve code outside the
 * package.
 */
package tech.cytetro.kit.core.dao;

import java.util.Date;

/**
 * One stored search result, a row of the SEARCH_ENTRY table.
 */
public class SearchEntry {

    /**
     * A null id inserts NULL into the INTEGER PRIMARY KEY column, which SQLite fills with a new
     * rowid.
     */
    final Long id;
    final String payload;
    final String html;
    final String matchedUrl;
    final String title;
    final String triggerId;
    /**
     * Boxed so a NULL FRAME column comes back as null, unlike triggerType, whose column is NOT
     * NULL.
     */
    final Integer frame;
    final int triggerType;
    final boolean favourite;
    /**
     * Stored as epoch milliseconds; null stays NULL in the column.
     */
    final Date lastSearchedDate;

    public SearchEntry(Long id, String payload, String html, String matchedUrl, String title, String triggerId,
            Integer frame, int triggerType, boolean favourite, Date lastSearchedDate) {
        this.id = id;
        this.payload = payload;
        this.html = html;
        this.matchedUrl = matchedUrl;
        this.title = title;
        this.triggerId = triggerId;
        this.frame = frame;
        this.triggerType = triggerType;
        this.favourite = favourite;
        this.lastSearchedDate = lastSearchedDate;
    }

    public String getPayload() {
        return payload;
    }

    public String getHtml() {
        return html;
    }

    public String getMatchedUrl() {
        return matchedUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public Integer getFrame() {
        return frame;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public boolean getFavourite() {
        return favourite;
    }

    public Date getLastSearchedDate() {
        return lastSearchedDate;
    }
}
