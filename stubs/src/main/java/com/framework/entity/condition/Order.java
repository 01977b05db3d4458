/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.entity.condition;

import com.framework.entity.enumeration.OrderEnum;

/** A column to sort by. */
public class Order {
  private final String name;
  private final OrderEnum order;

  public Order(String name, OrderEnum order) {
    this.name = name;
    this.order = order;
  }

  public String getName() {
    return name;
  }

  public OrderEnum getOrder() {
    return order;
  }
}
