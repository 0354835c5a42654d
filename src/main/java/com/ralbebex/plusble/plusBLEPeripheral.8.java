/*
 * Handlers that decode hex response strings from a BLE peripheral into keys of the shared JSON
 * object data, then report through completeAction. Each handler reads firmwareNo from data to
 * choose between payload layouts or fixed defaults, so firmwareNo has to be stored before any of
 * them runs. Infrared learning chunks collect in learnedCode until a result notification ends or
 * clears them. Timer state lives in data.timers, one entry per slot number: onReadFE03 fills a
 * slot from a full timer record, while onReadFE05 marks slots enabled or disabled per port from a
 * 32-bit mask, or patches that mask into the value of the next queued action. Both may pad empty
 * slots while trimming self.actions.
 */
package com.ralbebex.plusble;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public class plusBLEPeripheral {
    /**
     * Every handler reaches data, actions and completeAction through this alias, which always
     * refers to this same instance.
     */
    private final plusBLEPeripheral self = this;

    /**
     * Stores the converted delay only when firmwareNo is strictly above 38100, so firmware at
     * exactly 38100 or below gets 0 whatever the payload holds. A missing firmwareNo raises
     * JSONException, which is printed and leaves delay unset.
     */
    private void onReadDelay(String _result) {
        try {
            if (self.data.getDouble("firmwareNo") > 38100) {
                self.data.put("delay", BLETool.convertHexToInt(_result));
            } else {
                self.data.put("delay", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same firmware gate as onReadDelay, strictly above 38100, writing lastfor instead.
     */
    private void onReadLastfor(String _result) {
        try {
            if (self.data.getDouble("firmwareNo") > 38100) {
                self.data.put("lastfor", BLETool.convertHexToInt(_result));
            } else {
                self.data.put("lastfor", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * At firmwareNo 60000 or above the payload is ignored and the range is fixed at 0 to 255.
     * Below that, the first two hex characters give pwm_min and the next two give pwm_max, so the
     * result needs at least four characters or substring throws StringIndexOutOfBoundsException,
     * which this catch does not handle.
     */
    private void onReadPWMMinMax(String _result) {
        try {
            if (self.data.getInt("firmwareNo") >= 60000) {
                self.data.put("pwm_min", 0);
                self.data.put("pwm_max", 255);
            } else {
                self.data.put("pwm_min", BLETool.convertHexToInt(_result.substring(0, 2)));
                self.data.put("pwm_max", BLETool.convertHexToInt(_result.substring(2, 4)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * pwm_freq, pwm_change_time and pwm_interval all store the whole converted payload, with no
     * firmware check.
     */
    private void onReadPWMFreq(String _result) {
        try {
            self.data.put("pwm_freq", BLETool.convertHexToInt(_result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onReadPWMChangeTime(String _result) {
        try {
            self.data.put("pwm_change_time", BLETool.convertHexToInt(_result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onReadPWMInterval(String _result) {
        try {
            self.data.put("pwm_interval", BLETool.convertHexToInt(_result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 04, compared case-insensitively, drops the partial learnedCode and learnedSet so the
     * next learning run starts from an empty buffer, then completes with fail. Any other status
     * completes with success and keeps the collected code.
     */
    private void onNotifyIRResult(String _result) throws JSONException {
        if (_result.equalsIgnoreCase("04")) {
            self.data.remove("learnedCode");
            self.data.remove("learnedSet");
            self.completeAction("fail");
        } else {
            self.completeAction("success");
        }
    }

    /**
     * Assembles a learned code from numbered chunks: the first byte is the chunk's set number and
     * everything after it is appended to learnedCode.
     */
    private void onNotifyIRCode(String _result) {
        try {
            int newLearnedSet = BLETool.convertHexToInt(_result.substring(0, 2));
            // A chunk is accepted when no set is recorded yet, when the recorded set is 0, or when
            // the new set is exactly one below the recorded one. Example: recorded 5 and chunk set
            // 04 gives 5 - 4 = 1, so it is appended; chunk set 03 after 5 is rejected and
            // learnedCode stays as it was.
            if (!self.data.has("learnedSet") || self.data.getInt("learnedSet") == 0 || (self.data.getInt("learnedSet") - newLearnedSet) == 1) {
                self.data.put("learnedSet", newLearnedSet);
                if (self.data.has("learnedCode")) {
                    self.data.put("learnedCode", "" + self.data.getString("learnedCode") + _result.substring(2));
                } else {
                    self.data.put("learnedCode", _result.substring(2));
                }
                // Below firmware 60000 each chunk completes the current action itself; at 60000
                // and above this method never completes the action, whether the chunk is accepted
                // or rejected.
                if (self.data.getDouble("firmwareNo") < 60000) {
                    self.completeAction("success");
                }
            } else {
                if (self.data.getDouble("firmwareNo") < 60000) {
                    self.completeAction("fail");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one timer record. The first byte is the slot number evt, which keys the entry in
     * data.timers.
     */
    private void onReadFE03(String _result) throws JSONException {
        if (!self.data.has("timers")) {
            self.data.put("timers", new JSONObject());
        }
        Integer evt = BLETool.convertHexToInt(_result.substring(0, 2));
        Integer port = -1;
        Date now = new Date();
        // tomorrow is now plus exactly 24 hours and is only used to format the tomorrow date
        // string.
        Date tomorrow = new Date(now.getTime() + (1000 * 60 * 60 * 24));
        String enable = "0";
        // enable starts from the value already stored for this slot, or 0. On firmware 38100 and
        // above the payload always overwrites it, so the stored value only survives on older
        // firmware.
        if (self.data.getJSONObject("timers").has("" + evt)
                && self.data.getJSONObject("timers").getJSONObject("" + evt).has("enable")) {
            enable = self.data.getJSONObject("timers").getJSONObject("" + evt).getString("enable");
        }
        String repeat = "0";
        // These offsets follow the older layout: seconds, minutes, hour, day, month, the year as
        // two bytes with the low byte first, then the action byte.
        String second = _result.substring(2, 4);
        String minutes = _result.substring(4, 6);
        String hour = _result.substring(6, 8);
        String day = _result.substring(8, 10);
        String month = _result.substring(10, 12);
        String year1 = _result.substring(12, 14);
        String year2 = _result.substring(14, 16);
        String action = _result.substring(16, 18);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        String next = "_never";
        String repeatweek = "";
        // The newer layout shifts every field by one byte to make room for a port byte after evt,
        // and adds a weekday repeat byte and an explicit enable byte at the end.
        if (self.data.getDouble("firmwareNo") >= 38100) {
            // A record whose eleven bytes after evt are all zero counts as unassigned, with port
            // -1. Port byte 0 becomes 6, and every port of 6 or more later gets 2 added, so 00
            // ends up stored as 8 and 07 as 9.
            port = (_result.substring(2, 24).equalsIgnoreCase("0000000000000000000000") ? -1 : BLETool.convertHexToInt(_result.substring(2, 4)));
            port = (port == 0 ? 6 : port);
            second = _result.substring(4, 6);
            minutes = _result.substring(6, 8);
            hour = _result.substring(8, 10);
            day = _result.substring(10, 12);
            month = _result.substring(12, 14);
            year1 = _result.substring(14, 16);
            year2 = _result.substring(16, 18);
            repeat = _result.substring(18, 20);
            action = _result.substring(20, 22);
            // For ports 6 and up, and for any action byte of 16 or more, the action keeps its
            // decimal value. Otherwise it becomes 1 only for byte 01 and 0 for anything else, so
            // 02 becomes 0.
            if (port >= 6) {
                action = "" + BLETool.convertHexToInt(action);
            } else if (BLETool.convertHexToInt(action) >= 16) {
                action = "" + BLETool.convertHexToInt(action);
            } else {
                action = (_result.substring(20, 22).equalsIgnoreCase("01") ? "1" : "0");
            }
            enable = (_result.substring(22, 24).equalsIgnoreCase("01") ? "1" : "0");

            // decode the weekday bitmask into a list like ",7,5,1"
            int daily = BLETool.convertHexToInt(repeat);
            repeatweek = "";
            // Bits are taken greedily from bit 6 down to bit 0, and bit i is listed as day i+1.
            // For repeat byte 0x51 (81) the loop subtracts 64, 16 and 1, giving days 7, 5 and 1.
            // The result always starts with a comma and is empty when no bit is set.
            for (int i = 6; i >= 0; i--) {
                if (daily >= (int) (Math.pow(2, i * 1.0))) {
                    if (i == 6) {
                        repeatweek = repeatweek + ",7";
                    } else if (i == 5) {
                        repeatweek = repeatweek + ",6";
                    } else if (i == 4) {
                        repeatweek = repeatweek + ",5";
                    } else if (i == 3) {
                        repeatweek = repeatweek + ",4";
                    } else if (i == 2) {
                        repeatweek = repeatweek + ",3";
                    } else if (i == 1) {
                        repeatweek = repeatweek + ",2";
                    } else if (i == 0) {
                        repeatweek = repeatweek + ",1";
                    }
                    daily = daily - (int) (Math.pow(2, i * 1.0));
                }
            }

            // Time fields arrive as hex bytes and become two-digit decimal text, so 0A becomes 10
            // and 05 stays 05 after padding.
            hour = new BigInteger(hour, 16).toString(10);
            while (hour.length() < 2) {
                hour = "0" + hour;
            }
            minutes = new BigInteger(minutes, 16).toString(10);
            while (minutes.length() < 2) {
                minutes = "0" + minutes;
            }
            second = new BigInteger(second, 16).toString(10);
            while (second.length() < 2) {
                second = "0" + second;
            }
            Calendar today = Calendar.getInstance();
            Date nowTime = today.getTime();
            // nowTime has already captured the current instant; today is then moved to midnight of
            // the current day to serve as nowDate.
            today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            Date nowDate = today.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            // The year is built from year2 followed by year1, so the low byte comes first on the
            // wire: bytes 34 12 give 0x1234. The month is reduced by one because Calendar months
            // start at 0. This set keeps the current time of day, which the date-only format
            // ignores.
            calendar.set(new BigInteger(year2 + "" + year1, 16).intValue(), new BigInteger(month, 16).intValue() - 1, new BigInteger(day, 16).intValue());
            time = "" + hour + ":" + minutes + ":" + second;
            date = sdf.format(calendar.getTime());

            // Only one-shot timers, with no weekday bits, get a next-run label. Weekly timers keep
            // next as _never and date as the decoded date.
            if (repeatweek.equalsIgnoreCase("")) {
                calendar.set(new BigInteger(year2 + "" + year1, 16).intValue(), new BigInteger(month, 16).intValue() - 1, new BigInteger(day, 16).intValue(), 0, 0, 0);
                Date targetDate = calendar.getTime();
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), Integer.parseInt(hour, 10), Integer.parseInt(minutes, 10), Integer.parseInt(second, 10));
                Date targetTime = calendar.getTime();
                // Day distance is measured in seconds between the two midnights. More than one day
                // ahead shows the date itself, exactly one day ahead shows _tomorrow, and the same
                // day depends on whether the clock time is still ahead.
                if ((targetDate.getTime() - nowDate.getTime()) / 1000 > (24 * 60 * 60)) {
                    next = date;
                } else if ((targetDate.getTime() - nowDate.getTime()) / 1000 == (24 * 60 * 60)) {
                    next = "_tomorrow";
                    date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                } else if ((targetDate.getTime() - nowDate.getTime()) / 1000 == 0) {
                    if ((targetTime.getTime() - nowTime.getTime()) / 1000 > 0) {
                        next = "_today";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    } else {
                        // A one-shot time that has already passed today is disabled and relabelled
                        // for tomorrow.
                        enable = "0";
                        next = "_tomorrow";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                    }
                } else {
                    // A target date in the past disables the timer; the label then only shows
                    // whether the clock time is still ahead today.
                    enable = "0";
                    if ((targetTime.getTime() - nowTime.getTime()) / 1000 > 0) {
                        next = "_today";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    } else {
                        next = "_tomorrow";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                    }
                }
            }

        } else {
            // Older records carry no port, so the port already stored for this slot is reused,
            // otherwise -1.
            if (self.data.getJSONObject("timers").has("" + evt)) {
                if (self.data.getJSONObject("timers").getJSONObject("" + evt).has("port")) {
                    port = self.data.getJSONObject("timers").getJSONObject("" + evt).getInt("port");
                }
            }
            // Any time byte of FF, or an all-zero date, marks the slot as empty: it is disabled
            // with action 0.
            if ((second.equalsIgnoreCase("FF") || minutes.equalsIgnoreCase("FF") || hour.equalsIgnoreCase("FF")) ||
                    (day.equalsIgnoreCase("00") && month.equalsIgnoreCase("00") && year1.equalsIgnoreCase("00") && year2.equalsIgnoreCase("00"))) {
                enable = "0";
                action = "0";
            } else {
                // Action 02 maps to 1, and 04 takes its value from the byte after the action byte;
                // anything else becomes 0.
                if (action.equalsIgnoreCase("02")) {
                    action = "1";
                } else if (action.equalsIgnoreCase("04")) {
                    action = "" + BLETool.convertHexToInt(_result.substring(18, 20));
                } else {
                    action = "0";
                }
                // An all-FF date means a daily timer, and a date with no FF byte means a one-shot
                // on that date. Any other mix disables the slot and keeps the default date and
                // time.
                if (day.equalsIgnoreCase("FF") && month.equalsIgnoreCase("FF") && year1.equalsIgnoreCase("FF") && year2.equalsIgnoreCase("FF")) {
                    repeat = "1";
                    hour = new BigInteger(hour, 16).toString(10);
                    while (hour.length() < 2) {
                        hour = "0" + hour;
                    }
                    minutes = new BigInteger(minutes, 16).toString(10);
                    while (minutes.length() < 2) {
                        minutes = "0" + minutes;
                    }
                    second = new BigInteger(second, 16).toString(10);
                    while (second.length() < 2) {
                        second = "0" + second;
                    }
                    time = "" + hour + ":" + minutes + ":" + second;
                } else if (!day.equalsIgnoreCase("FF") && !month.equalsIgnoreCase("FF") && !year1.equalsIgnoreCase("FF") && !year2.equalsIgnoreCase("FF")) {
                    repeat = "0";
                    hour = new BigInteger(hour, 16).toString(10);
                    while (hour.length() < 2) {
                        hour = "0" + hour;
                    }
                    minutes = new BigInteger(minutes, 16).toString(10);
                    while (minutes.length() < 2) {
                        minutes = "0" + minutes;
                    }
                    second = new BigInteger(second, 16).toString(10);
                    while (second.length() < 2) {
                        second = "0" + second;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(new BigInteger(year2 + "" + year1, 16).intValue(), new BigInteger(month, 16).intValue() - 1, new BigInteger(day, 16).intValue());
                    time = "" + hour + ":" + minutes + ":" + second;
                    date = sdf.format(calendar.getTime());
                } else {
                    enable = "0";
                }
            }
            // Daily timers get _everyday. Everything else goes through the same one-day-window
            // labelling as the newer layout, with nowDate and nowTime rebuilt from today's fields.
            if (repeat.equalsIgnoreCase("1")) {
                next = "_everyday";
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.set(new BigInteger(year2 + "" + year1, 16).intValue(), new BigInteger(month, 16).intValue() - 1, new BigInteger(day, 16).intValue(), 0, 0, 0);
                Date targetDate = calendar.getTime();
                Calendar today = Calendar.getInstance();
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), Integer.parseInt(hour, 10), Integer.parseInt(minutes, 10), Integer.parseInt(second, 10));
                Date targetTime = calendar.getTime();
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                Date nowDate = calendar.getTime();
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), today.get(Calendar.SECOND));
                Date nowTime = calendar.getTime();
                if ((targetDate.getTime() - nowDate.getTime()) / 1000 > (24 * 60 * 60)) {
                    next = date;
                } else if ((targetDate.getTime() - nowDate.getTime()) / 1000 == (24 * 60 * 60)) {
                    next = "_tomorrow";
                    date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                } else if ((targetDate.getTime() - nowDate.getTime()) / 1000 == 0) {
                    if ((targetTime.getTime() - nowTime.getTime()) / 1000 > 0) {
                        next = "_today";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    } else {
                        enable = "0";
                        next = "_tomorrow";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                    }
                } else {
                    enable = "0";
                    if ((targetTime.getTime() - nowTime.getTime()) / 1000 > 0) {
                        next = "_today";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    } else {
                        next = "_tomorrow";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                    }
                }
            }
        }
        // Ports of 6 or more are shifted up by 2 before storing, in both layouts; -1 and ports
        // below 6 are stored as they are.
        if (port >= 6) {
            port += 2;
        }
        JSONObject timer = new JSONObject();
        timer.put("port", port);
        timer.put("evt", evt);
        timer.put("enable", enable);
        timer.put("action", action);
        timer.put("repeat", repeat);
        timer.put("date", date);
        timer.put("time", time);
        timer.put("next", next);
        timer.put("repeatweek", repeatweek);
        // The slot entry is replaced whole by a fresh object parsed from the serialized timer, so
        // every key written earlier for this slot, including those set by onReadFE05, is
        // overwritten.
        self.data.getJSONObject("timers").put("" + evt, new JSONObject(timer.toString()));
        // empty remaining timers
        if (self.data.getDouble("firmwareNo") < 38100) {
            // Only older firmware pads. The placeholder values are reset to a disabled blank timer
            // stamped with the current date and time.
            enable = "0";
            repeat = "0";
            action = "0";
            time = new SimpleDateFormat("HH:mm:ss").format(now);
            date = new SimpleDateFormat("yyyy-MM-dd").format(now);
            next = "_never";
            repeatweek = "";
            int max_timer;
            if (self.data.getDouble("firmwareNo") >= 38100) {
                max_timer = 16;
            } else {
                max_timer = 32;
            }
            // Scanning stops at the first later slot that already holds a port of 0 or more, and
            // every absent or port -1 slot before it gets the blank timer. Each fill also removes
            // the first two queued actions, so the queue needs two entries per filled slot, and
            // these removals happen before completeAction runs.
            for (int i = evt + 1; i < max_timer; i++) {
                if (!self.data.getJSONObject("timers").has("" + i)) {
                    JSONObject timer1 = new JSONObject();
                    timer1.put("port", -1);
                    timer1.put("evt", i);
                    timer1.put("enable", enable);
                    timer1.put("action", action);
                    timer1.put("repeat", repeat);
                    timer1.put("date", date);
                    timer1.put("time", time);
                    timer1.put("next", next);
                    timer1.put("repeatweek", repeatweek);
                    self.data.getJSONObject("timers").put("" + i, new JSONObject(timer1.toString()));
                    self.actions.remove(0);
                    self.actions.remove(0);
                } else if (self.data.getJSONObject("timers").getJSONObject("" + i).getInt("port") < 0) {
                    JSONObject timer1 = new JSONObject();
                    timer1.put("port", -1);
                    timer1.put("evt", i);
                    timer1.put("enable", enable);
                    timer1.put("action", action);
                    timer1.put("repeat", repeat);
                    timer1.put("date", date);
                    timer1.put("time", time);
                    timer1.put("next", next);
                    timer1.put("repeatweek", repeatweek);
                    self.data.getJSONObject("timers").put("" + i, new JSONObject(timer1.toString()));
                    self.actions.remove(0);
                    self.actions.remove(0);
                } else {
                    break;
                }
            }
        }
        // Completion runs once per record, after the slot and any padding are stored.
        self.completeAction("success");
    }

    /*
    * Parses the enable bitmask of the timers of one port; with "updatenext"
    * set on the current action, builds the new bitmask for the next action instead.
    * */
    private void onReadFE05(String _result) throws JSONException {
        // Bytes 1 to 4 of the payload become eight-character binary strings; byte 1 holds slots 0
        // to 7, byte 2 holds slots 8 to 15, and so on.
        if (!self.data.has("timers")) {
            self.data.put("timers", new JSONObject());
        }
        // The current action is the head of self.actions, and its updatenext key picks the branch
        // below.
        JSONObject action = self.actions.get(0);
        String byte1 = _result.substring(2, 4);
        String byte2 = _result.substring(4, 6);
        String byte3 = _result.substring(6, 8);
        String byte4 = _result.substring(8, 10);
        // Padding to eight digits is needed because toString(2) drops leading zeros, while the bit
        // lookups index fixed positions: 05 gives 101, which is padded to 00000101.
        byte1 = new BigInteger(byte1, 16).toString(2);
        while (byte1.length() < 8) {
            byte1 = "0" + byte1;
        }
        byte2 = new BigInteger(byte2, 16).toString(2);
        while (byte2.length() < 8) {
            byte2 = "0" + byte2;
        }
        byte3 = new BigInteger(byte3, 16).toString(2);
        while (byte3.length() < 8) {
            byte3 = "0" + byte3;
        }
        byte4 = new BigInteger(byte4, 16).toString(2);
        while (byte4.length() < 8) {
            byte4 = "0" + byte4;
        }
        if (action.has("updatenext")) {

            // updatenext is inserted as the new bit for slot evt. Bit i is read from character 7 -
            // (i % 8) of its byte, so the rightmost character is the lowest slot of each byte.
            String enable = action.getString("updatenext");
            int evt = action.getInt("evt");
            String currFE04 = _result.substring(0, 2);
            int set = 0;
            int i = 0;
            String newbyte1 = "";
            String newbyte2 = "";
            String newbyte3 = "";
            String newbyte4 = "";
            // rebuild the bitmask with the bit of evt replaced
            while (set < 4) {
                // i carries over between passes of the outer loop, so each pass handles exactly
                // eight slots, and each value is prepended so that slot 0 ends up rightmost.
                // Example: evt 3 with updatenext 1 over byte 00 yields 00001000, which converts to
                // 08.
                while (i < (set + 1) * 8) {
                    String byte_target = byte1;
                    if (i >= 24) {
                        byte_target = byte4;
                    } else if (i >= 16) {
                        byte_target = byte3;
                    } else if (i >= 8) {
                        byte_target = byte2;
                    }
                    String val;
                    if (i == evt) {
                        val = enable;
                    } else {
                        val = byte_target.substring(7 - (i % 8), 7 - (i % 8) + 1);
                    }
                    if (i >= 24) {
                        newbyte4 = val + newbyte4;
                    } else if (i >= 16) {
                        newbyte3 = val + newbyte3;
                    } else if (i >= 8) {
                        newbyte2 = val + newbyte2;
                    } else {
                        newbyte1 = val + newbyte1;
                    }
                    i++;
                }
                set++;
            }
            byte1 = newbyte1;
            byte2 = newbyte2;
            byte3 = newbyte3;
            byte4 = newbyte4;
            while (byte1.length() < 8) {
                byte1 = "0" + byte1;
            }
            while (byte2.length() < 8) {
                byte2 = "0" + byte2;
            }
            while (byte3.length() < 8) {
                byte3 = "0" + byte3;
            }
            while (byte4.length() < 8) {
                byte4 = "0" + byte4;
            }
            // Each byte is converted back to hex and padded to two characters, so 00000000 becomes
            // 00 and not 0.
            byte1 = new BigInteger(byte1, 2).toString(16);
            byte2 = new BigInteger(byte2, 2).toString(16);
            byte3 = new BigInteger(byte3, 2).toString(16);
            byte4 = new BigInteger(byte4, 2).toString(16);
            while (byte1.length() < 2) {
                byte1 = "0" + byte1;
            }
            while (byte2.length() < 2) {
                byte2 = "0" + byte2;
            }
            while (byte3.length() < 2) {
                byte3 = "0" + byte3;
            }
            while (byte4.length() < 2) {
                byte4 = "0" + byte4;
            }
            // The rebuilt mask, prefixed with the unchanged first byte, becomes the value of the
            // next queued action. With no next action nothing is written, but the current action
            // still completes.
            if (self.actions.size() > 1) {
                self.actions.get(1).put("value", "" + currFE04 + byte1 + byte2 + byte3 + byte4);
            }
            self.completeAction("success");
        } else {
            //读取完成
            int currPort = Integer.parseInt(_result.substring(0, 2));
            // The first byte is parsed as decimal, not hex, so it must hold decimal digits: 09 is
            // port 9, but 0A throws NumberFormatException. Firmware 38100 and above maps port 0 to
            // 6.
            if (self.data.getDouble("firmwareNo") >= 38100 && currPort == 0) {
                currPort = 6;
            }
            //更新enable
            int set = 0;
            int i = 0;
            // A set bit claims the slot for currPort: the entry is created if absent and gets
            // enable 1, the port and its own slot number, without the +2 shift applied in
            // onReadFE03. A clear bit disables an entry only when it belongs to currPort, so
            // timers of other ports keep their state. An existing entry without a port key makes
            // getInt throw JSONException.
            for (set = 0; set < 4; set++) {
                while (i < (set + 1) * 8) {
                    String byte_target = byte1;
                    if (i >= 24) {
                        byte_target = byte4;
                    } else if (i >= 16) {
                        byte_target = byte3;
                    } else if (i >= 8) {
                        byte_target = byte2;
                    }
                    if (byte_target.substring(7 - (i % 8), 7 - (i % 8) + 1).equals("1")) {
                        if (!self.data.getJSONObject("timers").has("" + i)) {
                            JSONObject timer = new JSONObject();
                            timer.put("enable", "1");
                            self.data.getJSONObject("timers").put("" + i, new JSONObject(timer.toString()));
                        }
                        self.data.getJSONObject("timers").getJSONObject("" + i).put("enable", "1");
                        self.data.getJSONObject("timers").getJSONObject("" + i).put("port", currPort);
                        self.data.getJSONObject("timers").getJSONObject("" + i).put("evt", i);
                    } else {
                        if (self.data.getJSONObject("timers").has("" + i) && self.data.getJSONObject("timers").getJSONObject("" + i).getInt("port") == currPort) {
                            self.data.getJSONObject("timers").getJSONObject("" + i).put("enable", "0");
                        }

                    }
                    i++;
                }
            }

            // Port 9 pads from slot 0 upward, over 16 slots on firmware 38100 and above and 32
            // below. Padding stops at the first slot holding a port of 0 or more, so nothing is
            // padded when slot 0 is already assigned.
            if (currPort == 9) {
                // empty all remaining timers
                Date nowtime = new Date();
                String enable = "0";
                String repeat = "0";
                String action1 = "0";
                String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
                String next = "_never";
                String repeatweek = "";
                int max_timer;
                if (self.data.getDouble("firmwareNo") >= 38100) {
                    max_timer = 16;
                } else {
                    max_timer = 32;
                }
                for (i = 0; i < max_timer; i++) {
                    if (!self.data.getJSONObject("timers").has("" + i)) {
                        JSONObject timer1 = new JSONObject();
                        timer1.put("port", -1);
                        timer1.put("evt", i);
                        timer1.put("enable", enable);
                        timer1.put("action", action1);
                        timer1.put("repeat", repeat);
                        timer1.put("date", date);
                        timer1.put("time", time);
                        timer1.put("next", next);
                        timer1.put("repeatweek", repeatweek);
                        self.data.getJSONObject("timers").put("" + i, new JSONObject(timer1.toString()));
                        // As in onReadFE03, every filled slot drops two entries from the head of
                        // self.actions before completion.
                        self.actions.remove(0);
                        self.actions.remove(0);
                    } else if (self.data.getJSONObject("timers").getJSONObject("" + i).getInt("port") < 0) {
                        JSONObject timer1 = new JSONObject();
                        timer1.put("port", -1);
                        timer1.put("evt", i);
                        timer1.put("enable", enable);
                        timer1.put("action", action1);
                        timer1.put("repeat", repeat);
                        timer1.put("date", date);
                        timer1.put("time", time);
                        timer1.put("next", next);
                        timer1.put("repeatweek", repeatweek);
                        self.data.getJSONObject("timers").put("" + i, new JSONObject(timer1.toString()));
                        self.actions.remove(0);
                        self.actions.remove(0);
                    } else {
                        break;
                    }
                }
            }

            // The read branch always completes with success, even when no bit was set.
            self.completeAction("success");
        }
    }
}
