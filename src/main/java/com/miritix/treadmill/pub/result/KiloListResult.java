/*
 * Response holder with a numeric code, a message and a DataBean payload. The payload carries
 * totals, objectives and a coin value as strings, plus a nested LevelBean of rank strings. Every
 * class is a plain mutable bean with no validation, so any field left unset stays null, or 0 for
 * code.
 */
package com.miritix.treadmill.pub.result;

public class KiloListResult {

    /**
     * Status number of the response; nothing in these classes interprets its values.
     */
    private int code;
    /**
     * Null until set, so callers must check it before reading any nested value.
     */
    private DataBean data;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Static, so it can be created without an outer KiloListResult instance.
     */
    public static class DataBean {

        /**
         * Every amount here is a string. Totals and objectives must be parsed before any
         * arithmetic or comparison, and parsing fails on null, empty or non-numeric text.
         */
        private String coin;
        /**
         * May be null on its own even when the other fields are filled.
         */
        private LevelBean level;
        private String objectiveCalo;
        private String objectiveKilo;
        private String objectiveTime;
        private String totalCalorie;
        private String totalKilo;
        private String totalTime;

        public String getTotalTime() {
            return totalTime;
        }

        public void setTotalTime(String totalTime) {
            this.totalTime = totalTime;
        }

        public String getTotalCalorie() {
            return totalCalorie;
        }

        public void setTotalCalorie(String totalCalorie) {
            this.totalCalorie = totalCalorie;
        }

        public String getObjectiveTime() {
            return objectiveTime;
        }

        public void setObjectiveTime(String objectiveTime) {
            this.objectiveTime = objectiveTime;
        }

        public String getObjectiveCalo() {
            return objectiveCalo;
        }

        public void setObjectiveCalo(String objectiveCalo) {
            this.objectiveCalo = objectiveCalo;
        }

        public String getCoin() {
            return coin;
        }

        public void setCoin(String coin) {
            this.coin = coin;
        }

        public String getTotalKilo() {
            return totalKilo;
        }

        public void setTotalKilo(String totalKilo) {
            this.totalKilo = totalKilo;
        }

        public String getObjectiveKilo() {
            return objectiveKilo;
        }

        public void setObjectiveKilo(String objectiveKilo) {
            this.objectiveKilo = objectiveKilo;
        }

        public LevelBean getLevel() {
            return level;
        }

        public void setLevel(LevelBean level) {
            this.level = level;
        }

        /**
         * Each rank is held as its own string with its own getter and setter, and none of them
         * depends on the others.
         */
        public static class LevelBean {

            /**
             * The underscored field names match their accessor names, such as getBpm_rank, so
             * renaming a field also renames its accessors.
             */
            private String bpm_rank;
            private String calorie_rank;
            private String kilo_rank;
            private String speed_rank;
            private String time_rank;

            public String getKilo_rank() {
                return kilo_rank;
            }

            public void setKilo_rank(String kilo_rank) {
                this.kilo_rank = kilo_rank;
            }

            public String getTime_rank() {
                return time_rank;
            }

            public void setTime_rank(String time_rank) {
                this.time_rank = time_rank;
            }

            public String getCalorie_rank() {
                return calorie_rank;
            }

            public void setCalorie_rank(String calorie_rank) {
                this.calorie_rank = calorie_rank;
            }

            public String getSpeed_rank() {
                return speed_rank;
            }

            public void setSpeed_rank(String speed_rank) {
                this.speed_rank = speed_rank;
            }

            public String getBpm_rank() {
                return bpm_rank;
            }

            public void setBpm_rank(String bpm_rank) {
                this.bpm_rank = bpm_rank;
            }
        }
    }
}
