/*
 * Works like the news column events but carries ScienceNavigationRss; each constructor fills only
 * its own payload, e.g. new SudaScienceNewsFreshEvent(1, column) sets navigationRss and leaves
 * listNa null, so subscribers pick the field by type.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.news.ScienceNavigationRss;

import java.util.List;

/**
 * From the science news column editor: type 1 add a column (navigationRss), 2 reload the columns,
 * 3 editing done (listNa, the columns in order), 4 editing started, 5 a column chosen.
 */
public class SudaScienceNewsFreshEvent {

    public int type;
    public ScienceNavigationRss navigationRss;
    public List<ScienceNavigationRss> listNa;

    public SudaScienceNewsFreshEvent(int type) {
        this.type = type;
    }

    public SudaScienceNewsFreshEvent(int type, ScienceNavigationRss navigationRss) {
        this.type = type;
        this.navigationRss = navigationRss;
    }

    public SudaScienceNewsFreshEvent(int type, List<ScienceNavigationRss> listNa) {
        this.type = type;
        this.listNa = listNa;
    }
}
