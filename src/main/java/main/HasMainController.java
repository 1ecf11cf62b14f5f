/*
 * Marks a controller that can be handed the MainDashboardController instance.
 */
package main;

import controllers.MainDashboardController;

public interface HasMainController {

    void setMainController(MainDashboardController mainController);
}
