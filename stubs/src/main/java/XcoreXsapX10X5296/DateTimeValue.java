/*
 * Stand-in for the host's date and time value.
 */
package XcoreXsapX10X5296;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeValue
{
  private LocalDateTime value;

  public DateTimeValue(int year, int month, int day)
  {
    this(year, month, day, 0, 0, 0);
  }

  public DateTimeValue(int year, int month, int day, int hours, int minutes, int seconds)
  {
    value = LocalDateTime.of(year, month, day, hours, minutes, seconds);
  }

  public String format(String pattern)
  {
    return value.format(DateTimeFormatter.ofPattern(pattern));
  }

  public String toString()
  {
    return format("yyyy-MM-dd");
  }
}
