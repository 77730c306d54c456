package driven.management.info;

/** role of a tap in a pipeline */
public enum TapRole {
  source, sink, intermediate
}
