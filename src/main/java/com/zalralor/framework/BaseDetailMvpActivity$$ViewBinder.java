/*
 * Binds the activity's toolbar field to the view with id toolbar_view and returns an unbinder that
 * later clears that field again.
 */
package com.zalralor.framework;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalralor.app_93314.R;

public class BaseDetailMvpActivity$$ViewBinder<T extends BaseDetailMvpActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // findRequiredView fails with the given description when the view is absent, and castView then
    // casts the found view to the field's type.
    target.toolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar_view, "field 'toolbar'"), R.id.toolbar_view, "field 'toolbar'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  public static class InnerUnbinder<T extends BaseDetailMvpActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Nulling target after the first unbind makes a second call throw here instead of clearing
      // fields twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.toolbar = null;
    }
  }
}
