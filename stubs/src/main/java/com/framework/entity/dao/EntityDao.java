/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.entity.dao;

import com.framework.entity.condition.Condition;
import com.framework.entity.condition.Order;
import com.framework.entity.enumeration.ConditionTypeEnum;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes one table (named as the entity) in the request's transaction; rows are mapped
 * onto the entity's fields by column name, and map entries that are not columns are ignored.
 */
public class EntityDao<T> {
  private static final Map<String, Table> TABLES = new ConcurrentHashMap<>();

  private final String name;
  private final Class<T> entityClass;
  private final Connection connection;

  public EntityDao(String name, Class<T> entityClass, Connection connection) {
    this.name = name;
    this.entityClass = entityClass;
    this.connection = connection;
  }

  /** Stores a row; returns it as stored, with its generated key. */
  public T insert(Map<String, String> map) {
    Map<String, String> values = columnValues(map);
    String sql = "insert into " + name + " (" + String.join(", ", values.keySet()) + ") values ("
        + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
    try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
      bind(statement, new ArrayList<>(values.values()));
      statement.executeUpdate();
      try (ResultSet keys = statement.getGeneratedKeys()) {
        return keys.next() ? find(keys.getString(1)) : null;
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Updates the row whose key the map holds; returns it as stored, null when there is none. */
  public T update(Map<String, String> map) {
    String keyColumn = table().key;
    String key = map.get(keyColumn);
    if (key == null) {
      return null;
    }
    Map<String, String> values = columnValues(map);
    values.remove(keyColumn);
    if (!values.isEmpty()) {
      List<String> params = new ArrayList<>(values.values());
      params.add(key);
      String sql = "update " + name + " set " + String.join(" = ?, ", values.keySet()) + " = ? where "
          + keyColumn + " = ?";
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        bind(statement, params);
        statement.executeUpdate();
      } catch (SQLException e) {
        throw new IllegalStateException(e);
      }
    }
    return find(key);
  }

  public List<T> inquireByCondition(List<Condition> conditions) {
    return inquireByCondition(conditions, Collections.emptyList());
  }

  /** The rows that meet all conditions; rows that tie on the orders come by key in the last order. */
  public List<T> inquireByCondition(List<Condition> conditions, List<Order> orders) {
    StringBuilder sql = new StringBuilder("select * from ").append(name);
    List<String> params = new ArrayList<>();
    String joiner = " where ";
    for (Condition condition : conditions) {
      sql.append(joiner).append(column(condition.getName()))
          .append(condition.getType() == ConditionTypeEnum.LIKE ? " like ?" : " = ?");
      params.add(condition.getValue());
      joiner = " and ";
    }
    joiner = " order by ";
    for (Order order : orders) {
      sql.append(joiner).append(column(order.getName())).append(' ').append(order.getOrder());
      joiner = ", ";
    }
    if (!orders.isEmpty()) {
      sql.append(", ").append(table().key).append(' ').append(orders.get(orders.size() - 1).getOrder());
    }
    return query(sql.toString(), params);
  }

  /** Runs the SQL as written; each row as column label to text. */
  public List<Map<String, String>> executeQueryBySql(String[] tables, String sql, String[] params,
      Map<String, String> routeMap) {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      bind(statement, Arrays.asList(params));
      try (ResultSet resultSet = statement.executeQuery()) {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<Map<String, String>> rows = new ArrayList<>();
        while (resultSet.next()) {
          Map<String, String> row = new HashMap<>();
          for (int i = 1; i <= metaData.getColumnCount(); i++) {
            row.put(metaData.getColumnLabel(i), resultSet.getString(i));
          }
          rows.add(row);
        }
        return rows;
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  private T find(String key) {
    List<T> rows = query("select * from " + name + " where " + table().key + " = ?", List.of(key));
    return rows.isEmpty() ? null : rows.get(0);
  }

  private List<T> query(String sql, List<String> params) {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      bind(statement, params);
      try (ResultSet resultSet = statement.executeQuery()) {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<T> entities = new ArrayList<>();
        while (resultSet.next()) {
          T entity = entityClass.getDeclaredConstructor().newInstance();
          for (int i = 1; i <= metaData.getColumnCount(); i++) {
            Field field;
            try {
              field = entityClass.getDeclaredField(metaData.getColumnLabel(i));
            } catch (NoSuchFieldException e) {
              continue;
            }
            field.setAccessible(true);
            field.set(entity, resultSet.getObject(i, field.getType()));
          }
          entities.add(entity);
        }
        return entities;
      }
    } catch (SQLException | ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void bind(PreparedStatement statement, List<String> params) throws SQLException {
    for (int i = 0; i < params.size(); i++) {
      statement.setString(i + 1, params.get(i));
    }
  }

  private Map<String, String> columnValues(Map<String, String> map) {
    Map<String, String> values = new LinkedHashMap<>();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      if (table().columns.contains(entry.getKey())) {
        values.put(entry.getKey(), entry.getValue());
      }
    }
    return values;
  }

  private String column(String column) {
    if (!table().columns.contains(column)) {
      throw new IllegalArgumentException("no column " + column + " in " + name);
    }
    return column;
  }

  private Table table() {
    return TABLES.computeIfAbsent(name, tableName -> {
      Table table = new Table();
      try {
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet columns = metaData.getColumns(null, null, tableName, null)) {
          while (columns.next()) {
            table.columns.add(columns.getString("COLUMN_NAME"));
          }
        }
        try (ResultSet keys = metaData.getPrimaryKeys(null, null, tableName)) {
          table.key = keys.next() ? keys.getString("COLUMN_NAME") : null;
        }
      } catch (SQLException e) {
        throw new IllegalStateException(e);
      }
      if (table.key == null) {
        throw new IllegalArgumentException("no table " + tableName + " with a primary key");
      }
      return table;
    });
  }

  private static final class Table {
    private final Set<String> columns = new HashSet<>();
    private String key;
  }
}
