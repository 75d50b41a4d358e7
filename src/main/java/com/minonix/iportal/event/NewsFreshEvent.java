/*
 * One event class serves all five editor actions; the constructor used decides which payload is
 * set and leaves the other null, e.g. new NewsFreshEvent(3, columns) fills listNa and leaves
 * navigationRss null, so subscribers read the field that fits type.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.news.NavigationRss;

import java.util.List;

/**
 * From the news column editor: type 1 add a column (navigationRss), 2 reload the columns,
 * 3 editing done (listNa, the columns in order), 4 editing started, 5 a column chosen.
 */
public class NewsFreshEvent {

    public int type;
    public NavigationRss navigationRss;
    public List<NavigationRss> listNa;

    public NewsFreshEvent(int type) {
        this.type = type;
    }

    public NewsFreshEvent(int type, NavigationRss navigationRss) {
        this.type = type;
        this.navigationRss = navigationRss;
    }

    public NewsFreshEvent(int type, List<NavigationRss> listNa) {
        this.type = type;
        this.listNa = listNa;
    }
}
