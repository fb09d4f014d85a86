/*
 * Tracks offset-based paging for the book search: a search string, a start offset that grows in
 * steps of ten, a fixed row count, and how many items the last page held. Changing the search text
 * resets paging to the first page, and setPage records the page size that hasNextPage uses to
 * decide whether to fetch more.
 */
package com.lorderel.app.server;

import java.util.List;

public class Pagination {

    private String search = "";
    /**
     * Item offset, not a page number: 0, 10, 20 and so on.
     */
    private int start;
    private int rows;

    private final int DEFAULT_PAGE = 0;
    private final int PAGE_SIZE = 10;
    /**
     * Count from the most recent setPage, which is 0 until one arrives.
     */
    private int receivedItems = 0;

    private boolean isSearchTextChanged = false;

    public Pagination() {
        super();
        resetPaginationData();
    }


    public boolean isFirstPage(){
        return start == DEFAULT_PAGE;
    }

    /**
     * The same text leaves the offset unchanged and clears the flag. New text such as "tolkien"
     * after "" sets the flag and resets start to 0.
     */
    public void setSearch(String search){
        if(!this.search.equals(search)) {
            this.search = search;
            isSearchTextChanged = true;
            resetPaginationData();
        }else {
            isSearchTextChanged = false;
        }
    }

    public boolean isSearchTextChanged(){
        return  isSearchTextChanged;
    }

    private void resetPaginationData() {
        start = DEFAULT_PAGE;
        rows = PAGE_SIZE;
        receivedItems = 0;
    }

    /**
     * Does not check hasNextPage, so callers decide whether to advance; two calls from zero give
     * start 20.
     */
    public void nextPage() {
            start += PAGE_SIZE;
    }

    public String getSearch() {
        return search;
    }

    public String getStart() {
        return Integer.toString(start);
    }

    public String getRows() {
        return Integer.toString(rows);
    }

    public void setPage(List list) {
        receivedItems = list == null ? 0 : list.size();
    }

    /**
     * A page counts as full only when it held at least PAGE_SIZE items. For example, 7 received
     * items means there is no next page, and 10 means there may be one.
     */
    public boolean hasNextPage() {
        if(receivedItems < PAGE_SIZE){
            return false;
        }
        else
            return  true;

    }

    @Override
    public String toString() {
        return "Pagination{" +
                "search='" + search + '\'' +
                ", start=" + start +
                ", rows=" + rows +
                '}';
    }


}
