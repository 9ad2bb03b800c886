/*
 * Collects one data source's connection-pool counters and timings as a serializable bean, filled
 * field by field through setters. Nothing is computed here: every value is stored as passed, and
 * unset fields stay 0 or null.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.Serializable;

/**
 * Estatisticas do pool de conexoes de um data source.
 */
public class PoolStatisticsVO implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Identifies which data source the figures belong to. Null until set.
   */
  private String datasourceName;
  /**
   * Counts are held as int and times as long, so a count above Integer.MAX_VALUE cannot be stored
   * here.
   */
  private int activeCount;
  private int availableCount;
  /**
   * Stored as given, not derived from totalBlockingTime. Nothing keeps the average consistent with
   * the total.
   */
  private long averageBlockingTime;
  private long averageCreationTime;
  private int createdCount;
  private int destroyedCount;
  private long maxCreationTime;
  private int maxUsedCount;
  private long maxWaitTime;
  /**
   * Held as an int, like the other counts, not as a long like the times.
   */
  private int timedOut;
  private long totalBlockingTime;
  private long totalCreationTime;

  public String getDatasourceName() {
    return datasourceName;
  }

  public void setDatasourceName(String datasourceName) {
    this.datasourceName = datasourceName;
  }

  public void setActiveCount(int activeCount) {
    this.activeCount = activeCount;
  }

  public void setAvailableCount(int availableCount) {
    this.availableCount = availableCount;
  }

  public void setAverageBlockingTime(long averageBlockingTime) {
    this.averageBlockingTime = averageBlockingTime;
  }

  public void setAverageCreationTime(long averageCreationTime) {
    this.averageCreationTime = averageCreationTime;
  }

  public void setCreatedCount(int createdCount) {
    this.createdCount = createdCount;
  }

  public void setDestroyedCount(int destroyedCount) {
    this.destroyedCount = destroyedCount;
  }

  public void setMaxCreationTime(long maxCreationTime) {
    this.maxCreationTime = maxCreationTime;
  }

  public void setMaxUsedCount(int maxUsedCount) {
    this.maxUsedCount = maxUsedCount;
  }

  public void setMaxWaitTime(long maxWaitTime) {
    this.maxWaitTime = maxWaitTime;
  }

  public void setTimedOut(int timedOut) {
    this.timedOut = timedOut;
  }

  public void setTotalBlockingTime(long totalBlockingTime) {
    this.totalBlockingTime = totalBlockingTime;
  }

  public void setTotalCreationTime(long totalCreationTime) {
    this.totalCreationTime = totalCreationTime;
  }

}
