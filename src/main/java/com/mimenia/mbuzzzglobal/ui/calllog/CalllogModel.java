/*
 * Holds one call-log record in public fields with getters and setters; CallDetailActivity reads
 * its start date, duration and type to build the history rows.
 */
package com.mimenia.mbuzzzglobal.ui.calllog;

public class CalllogModel {
        /**
         * Call type codes; the first three index the icon array in
         * CallDetailActivity.prepareRecentList.
         */
        public static final int CALL_INCOMING=0,CALL_OUTGOING=1,CALL_MISSED=2,CALL_GROUP_BOTH=3;
        public String mname,mrowIds,mnumber,mcallstartdate,mcallenddate,mduration,mcost;
        /**
         * New records count as outgoing until setCallType changes them.
         */
        public int mcalltype=CALL_OUTGOING;

        @Override
        public String toString() {
                // Space-separated debug text that leaves out the end date and the row ids.
                return mname+" "+mnumber+" "+ mcallstartdate+" "+mduration+" "+mcost+" "+mcalltype;
        }

        public String getDuration() {
                return mduration;
        }
        public void setDuration(String dur) {
                mduration=dur;
        }

        public String getCost() {
                return mcost;
        }
        public void setCost(String cost) {
                mcost=cost;
        }

        public int getCallType() {
                return mcalltype;
        }
        public void setCallType(int type) {
                mcalltype=type;
        }

        public String getNumber() {
                return mnumber;
        }
        public void setNumber(String mnumber) {
                this.mnumber = mnumber;
        }

        public String getStartDate() {
                return mcallstartdate;
        }
        public void setStartDate(String date) {
                mcallstartdate=date;
        }

        public String getEndDate() {
                return mcallenddate;
        }
        public void setEndDate(String date) {
                mcallenddate=date;
        }

        public String getName() {
                return mname;
        }
        public void setName(String name) {
                mname=name;
        }
}
