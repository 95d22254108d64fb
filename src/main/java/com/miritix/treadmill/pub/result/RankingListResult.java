package com.miritix.treadmill.pub.result;

import com.miritix.treadmill.pub.entity.RankingEntity;

import java.util.List;

/**
 * One page of the weekly ranking: the week it covers (date) and the rows by distance (kilo) and
 * by speed (speed).
 */
public class RankingListResult extends Result {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String date;
        private List<RankingEntity> kilo;
        private List<RankingEntity> speed;

        public String getDate() {
            return date;
        }

        public List<RankingEntity> getKilo() {
            return kilo;
        }

        public List<RankingEntity> getSpeed() {
            return speed;
        }
    }
}
