package driven.metrics;

/**
 * A {@link Reservoir} implementation backed by a sliding window that stores the last N
 * measurements.
 */
public class SlidingWindowReservoir implements Reservoir
{
  private final long[] measurements;
  private long count;

  /**
   * Creates a new {@link SlidingWindowReservoir} which stores the given number of
   * measurements.
   *
   * @param size the number of measurements to store
   */
  public SlidingWindowReservoir( final int size )
    {
    this.measurements = new long[ size ];
    this.count = 0;
    }

  @Override
  public synchronized int size()
    {
    // Until the window fills, only the first count slots hold values.
    return (int) Math.min( count, measurements.length );
    }

  @Override
  public synchronized void update( final long value )
    {
    // Writes wrap around the array: with size 3, the fourth value (count 3) overwrites index 0.
    measurements[ (int) ( count++ % measurements.length ) ] = value;
    }

  @Override
  public Snapshot getSnapshot()
    {
    final long[] values = new long[ size() ];

    for( int i = 0; i < values.length; i++ )
      {
      // Slots are copied by index, so after wrapping the snapshot is not in arrival order.
      synchronized( this )
        {
        values[ i ] = measurements[ i ];
        }
      }

    return new UniformSnapshot( values );
    }
}
