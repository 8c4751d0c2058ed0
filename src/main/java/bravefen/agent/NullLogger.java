/*
 * RecordLogger that discards every call record and does nothing at exit.
 */
package bravefen.agent;

public class NullLogger implements RecordLogger
{
   @Override
   public void logCall(Record record)
   {
      // Do nothing
   }

   @Override
   public void closeOnExit()
   {
      // Do nothing
   }
}
