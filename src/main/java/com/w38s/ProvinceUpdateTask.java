/*
 * Using a ProvinceTask's watcher and text, clears the city field and its suggestions. Only when
 * the country is exactly "Indonesia" does it set selectedProvince to the province's index, or -1
 * if unlisted, and rebuild the cities; otherwise it sets -1. It touches views, so it must run on
 * the UI thread.
 */
package com.w38s;

class ProvinceUpdateTask implements Runnable {

    final ProvinceTask task;

    ProvinceUpdateTask(ProvinceTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.watcher.activity.cityInput.setText("");
        task.watcher.activity.cityInput.setAdapter(null);
        if (task.watcher.activity.countryInput.getText().toString().equals("Indonesia")) {
            task.watcher.activity.selectedProvince =
                    task.watcher.activity.provinceNames.indexOf(task.text.toString());
            task.watcher.activity.updateCityAdapter();
        } else {
            task.watcher.activity.selectedProvince = -1;
        }
    }

}
