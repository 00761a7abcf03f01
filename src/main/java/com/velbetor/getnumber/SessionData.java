/*
 * Holds the login session that MyData.login_xml fills: id, name, three flag strings and a list of
 * SN_INFO pairs of sn and guest. SN_INFO is an inner class, so instances come from newSnInfo.
 */
package com.velbetor.getnumber;

import java.util.ArrayList;

public class SessionData {
    public String id = null;
    public String name = null;
    public String pos_printer = null;
    public String enable_mobile_num = null;
    public String over_number;
    public ArrayList<SN_INFO> sn_infos = null;
    public SN_INFO newSnInfo() { return new SN_INFO(); }
    public ArrayList<SN_INFO> newSnInfos() { return new ArrayList<SN_INFO>(); }

    public class SN_INFO {
        public String sn = null;
        public String guest = null;

        public void clear() {
            sn = null;
            guest = null;
        }
    }

    /**
     * Resets id, name and the list only; pos_printer, enable_mobile_num and over_number keep their
     * values until a reply overwrites them.
     */
    public void clear() {
        id = null;
        name = null;
        if( sn_infos != null ) {
            for( SN_INFO sn_info : sn_infos ) {
                sn_info.clear();
            }
            sn_infos = null;
        }
    }

    /**
     * Drops only the sn_info list and leaves id, name and the flags intact.
     */
    public void clearEntryData() {
        if( sn_infos != null ) {
            for( SN_INFO sn_info : sn_infos ) {
                sn_info.clear();
            }
            sn_infos = null;
        }
    }
}
