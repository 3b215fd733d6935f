/*
 * Decides whether a device counts as roaming by comparing the network's code with the SIM's code.
 * A static table maps each known code string to the groups it belongs to. isRoamingMCC treats two
 * different codes as home only when both appear in the table and share at least one group. The
 * table is built once in the static initializer and is only read afterwards.
 */
package com.tm.util;

import java.util.Hashtable;

public class Roaming {

    /**
     * Group identifiers. The table arrays hold these exact instances, which is what lets
     * isRoamingMCC compare groups with ==.
     */
    private static final Integer ANTIGUA_AND_BARBUDA = Integer.valueOf(1);
    private static final Integer BERMUDA = Integer.valueOf(2);
    private static final Integer GEORGIA = Integer.valueOf(3);
    private static final Integer GUAM = Integer.valueOf(4);
    private static final Integer HAITI = Integer.valueOf(5);
    private static final Integer INDIA = Integer.valueOf(6);
    private static final Integer CAYMAN_ISLANDS = Integer.valueOf(7);
    private static final Integer MONTENEGRO = Integer.valueOf(8);
    private static final Integer KOSOVO = Integer.valueOf(9);
    private static final Integer TURKS_AND_CAICOS_ISLANDS = Integer.valueOf(10);
    private static final Integer USA = Integer.valueOf(11);

    /**
     * Maps a code string to every group it belongs to; one code may sit in several groups, as
     * "338" does with five.
     */
    private static final Hashtable<String, Integer[]> roamingMap;

    static {
        roamingMap = new Hashtable<String, Integer[]>();

        roamingMap.put("338", new Integer[]{
                ANTIGUA_AND_BARBUDA,
                BERMUDA,
                HAITI,
                CAYMAN_ISLANDS,
                TURKS_AND_CAICOS_ISLANDS
        });
        roamingMap.put("344", new Integer[]{
                ANTIGUA_AND_BARBUDA
        });
        roamingMap.put("350", new Integer[]{
                BERMUDA
        });
        roamingMap.put("282", new Integer[]{
                GEORGIA
        });
        roamingMap.put("289", new Integer[]{
                GEORGIA
        });
        roamingMap.put("310", new Integer[]{
                GUAM,
                USA
        });
        roamingMap.put("311", new Integer[]{
                GUAM,
                USA
        });
        roamingMap.put("372", new Integer[]{
                HAITI
        });
        roamingMap.put("404", new Integer[]{
                INDIA
        });
        roamingMap.put("405", new Integer[]{
                INDIA
        });
        roamingMap.put("346", new Integer[]{
                CAYMAN_ISLANDS
        });
        roamingMap.put("220", new Integer[]{
                MONTENEGRO
        });
        roamingMap.put("297", new Integer[]{
                MONTENEGRO
        });
        roamingMap.put("212", new Integer[]{
                KOSOVO
        });
        roamingMap.put("293", new Integer[]{
                KOSOVO
        });
        roamingMap.put("376", new Integer[]{
                TURKS_AND_CAICOS_ISLANDS
        });
        roamingMap.put("200", new Integer[]{
                USA
        });
        roamingMap.put("316", new Integer[]{
                USA
        });
        roamingMap.put("890", new Integer[]{
                USA
        });
    }

    /**
     * Returns false when either code is null or the two are equal. Returns true when the SIM code
     * is not in the table or the network code is not in the table. Otherwise returns true only if
     * the two group lists share no member. Example: SIM "310" on network "311" both list GUAM and
     * USA, so the result is false; SIM "404" on network "310" share nothing, so it is true.
     */
    public static boolean isRoamingMCC(String _NetworkMCC, String _SimMCC) {

        final boolean roaming;

        if(_NetworkMCC == null || _SimMCC == null) {
            roaming = false;
        } else {
            if (_SimMCC.equals(_NetworkMCC)) {
                roaming = false;
            } else {
                if (roamingMap.containsKey(_SimMCC)) {

                    final Integer[] simgroups = roamingMap.get(_SimMCC);
                    final Integer[] networkgroups = roamingMap.get(_NetworkMCC);
                    // Starts as roaming so that an unknown network code, which leaves
                    // networkgroups null and skips both loops, yields true.
                    boolean alwaysRoaming = true;

                    if(networkgroups != null) {
                        for (Integer sim_group : simgroups) {
                            for (Integer key_group : networkgroups) {
                                if (sim_group == key_group) {
                                    alwaysRoaming = false;
                                    break;
                                }
                            }
                            if (!alwaysRoaming) {
                                break;
                            }
                        }
                    }
                    roaming = alwaysRoaming;

                } else {
                    roaming = true;
                }
            }
        }
        return roaming;
    }
}
