package bravefen.agent.filter;

import bravefen.agent.Record;

/**
  A record filter.
  */
public interface RecordFilter {
    /**
      Return true if the record is selected, false otherwise.
      */
    boolean isIncluded(Record record);
}
