package it.vola.soccorsisilenziosi;

import java.util.ArrayList;
import java.util.List;

/** Who gets the alarm: recipient 1 gets SMS and the call, recipient 2 gets SMS only. */
final class RecipientPlan {
    static final class Target {
        final String number;
        final int slot;

        Target(String number, int slot) {
            this.number = number;
            this.slot = slot;
        }
    }

    private RecipientPlan() {
    }

    /** Drops spaces, brackets, dots and dashes; a leading 00 becomes +; "" for blank. */
    static String normalize(String value) {
        if (value == null) return "";
        String compact = value.trim().replaceAll("[\\s().-]", "");
        if (compact.startsWith("00")) compact = "+" + compact.substring(2);
        return compact;
    }

    /** An optional + followed by 1 to 15 digits (short numbers such as 112 are allowed). */
    static boolean valid(String value) {
        return value != null && value.matches("\\+?[0-9]{1,15}");
    }

    static boolean samePhone(String first, String second) {
        String a = normalize(first);
        return !a.isEmpty() && a.equals(normalize(second));
    }

    static List<Target> create(String phone, String phone2) {
        List<Target> targets = new ArrayList<>();
        String first = normalize(phone);
        String second = normalize(phone2);
        if (valid(first)) targets.add(new Target(first, 1));
        if (valid(second) && !samePhone(first, second)) targets.add(new Target(second, 2));
        return targets;
    }

    /** Only recipient 1 is called. */
    static List<Target> callTargets(List<Target> targets) {
        List<Target> calls = new ArrayList<>();
        for (Target target : targets) if (target.slot == 1) calls.add(target);
        return calls;
    }

    /** Preference prefix of one send channel ("alarm" or "position") for one recipient. */
    static String smsPrefix(String channel, int slot) {
        String base = "position".equals(channel) ? "positionSms" : "sms";
        return slot == 2 ? base + "2" : base;
    }
}
