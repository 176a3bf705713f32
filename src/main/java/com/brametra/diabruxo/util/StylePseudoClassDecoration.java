/*
 * ControlsFX decoration that turns a CSS pseudo-class on when applied and off when removed, so
 * stylesheets can restyle the node.
 */
package com.brametra.diabruxo.util;

import java.util.Objects;

import javafx.css.PseudoClass;
import javafx.scene.Node;

import org.controlsfx.control.decoration.Decoration;

public class StylePseudoClassDecoration extends Decoration {

  private final PseudoClass pseudoClass;

  public StylePseudoClassDecoration(String pseudoClass) {
    this.pseudoClass = PseudoClass.getPseudoClass(Objects.requireNonNull(pseudoClass));
  }

  @Override
  public Node applyDecoration(Node targetNode) {
    targetNode.pseudoClassStateChanged(pseudoClass, true);
    // Only the pseudo-class state changes, so no decoration node is returned.
    return null;
  }

  @Override
  public void removeDecoration(Node targetNode) {
    targetNode.pseudoClassStateChanged(pseudoClass, false);
  }
}
