/*
 * Serializable holder pairing two HeapVO values, one for heap and one for non-heap memory usage;
 * both start null and are filled only through the setters.
 */
package br.com.zalleto.instalador.cli.entity;

import java.io.Serializable;

public class MemoriaVO implements Serializable {

  private static final long serialVersionUID = 1L;

  private HeapVO heapMemoryUsage;
  private HeapVO nonHeapMemoryUsage;

  public HeapVO getHeapMemoryUsage() {
    return heapMemoryUsage;
  }

  public void setHeapMemoryUsage(HeapVO heapMemoryUsage) {
    this.heapMemoryUsage = heapMemoryUsage;
  }

  public HeapVO getNonHeapMemoryUsage() {
    return nonHeapMemoryUsage;
  }

  public void setNonHeapMemoryUsage(HeapVO nonHeapMemoryUsage) {
    this.nonHeapMemoryUsage = nonHeapMemoryUsage;
  }

}
