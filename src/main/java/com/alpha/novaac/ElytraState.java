package com.alpha.novaac;

import org.bukkit.util.Vector;

/**
 * Состояние проверки элитр для одного игрока
 * Хранит предыдущие скорости, флейги, историю полета
 */
class ElytraState {
    /**
     * Stays 0 through the whole 4.5 s boost window, then counts check calls.
     */
    int ticksSinceBoost = 0;                    // Тики с момента последнего буста
    int flagStreak = 0;                         // Серия флейгов
    /**
     * Wall-clock milliseconds. resetState leaves this value as it is.
     */
    long lastFlagTime = 0L;                     // Время последнего флейга
    double totalDistance = 0.0;                 // Общее расстояние пролета
    double lastHorizontalSpeed = 0.0;           // Предыдущая горизонтальная скорость
    double lastVerticalSpeed = 0.0;             // Предыдущая вертикальная скорость
    int overspeedStreak = 0;                    // Серия превышений скорости
    Vector lastVelocity = new Vector();         // Последний вектор скорости
}
