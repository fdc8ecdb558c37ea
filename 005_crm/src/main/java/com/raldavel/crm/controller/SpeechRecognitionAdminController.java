/*
 * Admin endpoints under /sys/api/admin for speech-recognition settings. They read and save the
 * config, list the available services, and add or delete custom services. Each method forwards to
 * SpeechRecognitionConfigService, wraps the result in ApiResponse.success, and keeps no state of
 * its own.
 */
package com.raldavel.crm.controller;

import com.raldavel.crm.common.ApiResponse;
import com.raldavel.crm.dto.speech.SpeechRecognitionConfigDTO;
import com.raldavel.crm.dto.speech.SpeechRecognitionServiceDTO;
import com.raldavel.crm.service.SpeechRecognitionConfigService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sys/api/admin")
public class SpeechRecognitionAdminController {

    private final SpeechRecognitionConfigService speechRecognitionConfigService;

    public SpeechRecognitionAdminController(SpeechRecognitionConfigService speechRecognitionConfigService) {
        this.speechRecognitionConfigService = speechRecognitionConfigService;
    }

    /**
     * tenantId may be omitted, in which case getConfig receives null.
     */
    @GetMapping("/speech-recognition-config")
    public ApiResponse<SpeechRecognitionConfigDTO> getSpeechRecognitionConfig(@RequestParam(value = "tenantId", required = false) Long tenantId) {
        return ApiResponse.success(speechRecognitionConfigService.getConfig(tenantId));
    }

    /**
     * No tenantId parameter is read here, so every caller triggers the same listServices call.
     */
    @GetMapping("/speech-recognition-services")
    public ApiResponse<List<SpeechRecognitionServiceDTO>> listSpeechRecognitionServices() {
        return ApiResponse.success(speechRecognitionConfigService.listServices());
    }

    /**
     * The payload is validated before saveCustomService runs, and the saved service DTO is
     * returned rather than a flag.
     */
    @PostMapping("/speech-recognition-services")
    public ApiResponse<SpeechRecognitionServiceDTO> createSpeechRecognitionService(@Valid @RequestBody SpeechRecognitionServiceDTO payload) {
        return ApiResponse.success(speechRecognitionConfigService.saveCustomService(payload));
    }

    @DeleteMapping("/speech-recognition-services/{serviceType}")
    public ApiResponse<Boolean> deleteSpeechRecognitionService(@PathVariable String serviceType) {
        return ApiResponse.success(speechRecognitionConfigService.deleteCustomService(serviceType));
    }

    /**
     * The body is validated first. Saving the config returns only a Boolean, whereas creating a
     * service returns the DTO.
     */
    @PutMapping("/speech-recognition-config")
    public ApiResponse<Boolean> updateSpeechRecognitionConfig(@Valid @RequestBody SpeechRecognitionConfigDTO payload) {
        return ApiResponse.success(speechRecognitionConfigService.saveConfig(payload));
    }
}
