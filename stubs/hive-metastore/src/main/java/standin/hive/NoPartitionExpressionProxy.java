/*
 * Stand-in for Hive's partition expression proxy, which lives in hive-exec 2.3.9 and so is not on
 * the metastore stand-in's classpath: it reads no partition expressions, so partitions are never
 * pruned by an expression on the metastore's side (the client filters them).
 */
package standin.hive;

import java.util.List;

import org.apache.hadoop.hive.metastore.FileFormatProxy;
import org.apache.hadoop.hive.metastore.PartitionExpressionProxy;
import org.apache.hadoop.hive.metastore.api.FileMetadataExprType;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.ql.io.sarg.SearchArgument;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;

public class NoPartitionExpressionProxy implements PartitionExpressionProxy {

  @Override
  public String convertExprToFilter(byte[] expression) throws MetaException {
    // Hive's own proxy turns the expression into a filter string; this one always throws.
    throw new MetaException("partition expressions are not read here");
  }

  @Override
  public boolean filterPartitionsByExpr(List<String> partitionColumns, List<PrimitiveTypeInfo> partitionColumnTypes, byte[] expression, String defaultPartitionName, List<String> partitionNames) throws MetaException {
    throw new MetaException("partition expressions are not read here");
  }

  @Override
  public FileMetadataExprType getMetadataType(String inputFormat) {
    return null;
  }

  @Override
  public FileFormatProxy getFileFormatProxy(FileMetadataExprType type) {
    return null;
  }

  @Override
  public SearchArgument createSarg(byte[] expression) {
    return null;
  }
}
