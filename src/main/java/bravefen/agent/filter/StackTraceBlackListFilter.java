package bravefen.agent.filter;

import bravefen.agent.Record;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
  Select all records that don't have a stack frame in a black list.
  */
public class StackTraceBlackListFilter implements RecordFilter {

    /**
     * Maps a frame class name to the record class names it blocks; every value must be non-null or
     * isIncluded throws.
     */
    private final Map<String, HashSet<String>> config;

    public StackTraceBlackListFilter(Map<String, HashSet<String>> config) {
        this.config = config;
    }

    public boolean isIncluded(Record record) {
        String className = record.getClassName();
        Set<String> blacklisted = new HashSet<String>();
        // Collect frame classes whose rule names this record's class, e.g. key "A" with value
        // {"Cipher"} drops Cipher records called from A.
        for (Map.Entry<String, HashSet<String>> entry : config.entrySet()) {
            if (entry.getValue().contains(className)) {
                blacklisted.add(entry.getKey());
            }
        }

        // Always include the record if no rule applies to its class name.
        if (blacklisted.isEmpty()) {
            return true;
        }

        StackTraceElement[] trace = record.getTrace();
        // Always include the record if it does not have a stack trace.
        if (trace == null) {
            return true;
        }
        // An empty trace includes the record.
        for (StackTraceElement element : trace) {
            if (blacklisted.contains(element.getClassName())) {
                return false;
            }
        }
        return true;
    }

}
