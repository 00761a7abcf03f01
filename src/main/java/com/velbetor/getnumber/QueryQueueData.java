/*
 * Holds one queue query result: a name, a call type and a list of entries, each with guest,
 * number, ticket time and phone text. _ENTRY is an inner class, so entries come from newEntry on
 * an instance.
 */
package com.velbetor.getnumber;

import java.util.ArrayList;

public class QueryQueueData {
    public String name = null;
    public String callType = null;
    public ArrayList<_ENTRY> _entries = null;

    public ArrayList<_ENTRY> newEntries() { return new ArrayList<_ENTRY>(); }
    public _ENTRY newEntry() { return new _ENTRY(); }

    public class _ENTRY {
        public String guest = null;
        public String number = null;
        public String ticket_time = null;
        public String phone = null;

        public void clear() {
            guest = null;
            number = null;
            ticket_time = null;
            phone = null;
        }
    }

    /**
     * Blanks every entry before dropping the list, so code still holding an entry sees nulls.
     */
    public void clear() {
        name = null;
        callType = null;
        if( _entries != null ) {
            for( _ENTRY _entry : _entries ) {
                _entry.clear();
            }
            _entries = null;
        }
    }
}
