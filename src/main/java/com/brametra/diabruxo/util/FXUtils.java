/*
 * Finds the window that holds a JavaFX node, either directly or through the node that fired an
 * action event.
 */
package com.brametra.diabruxo.util;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.stage.Window;

public class FXUtils {

  public static Window getWindowFromActionEvent(ActionEvent actionEvent) {
    return getWindowFromNode((Node) actionEvent.getSource());
  }

  public static Window getWindowFromNode(Node node) {
    return node.getScene().getWindow();
  }

}
