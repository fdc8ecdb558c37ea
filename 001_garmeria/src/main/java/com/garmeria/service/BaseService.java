package com.garmeria.service;

import java.io.Serializable;
import java.util.List;

/**
 * Generic base service interface for CRUD operations.
 */
public interface BaseService<T> {
    T findById(Serializable id);

    List<T> findAll();

    boolean create(T entity);

    boolean update(T entity);

    boolean deleteById(Serializable id);

    long countAll(Object query);
}
